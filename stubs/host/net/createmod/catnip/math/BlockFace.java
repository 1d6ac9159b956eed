// Stand-in for Catnip's BlockFace: one face of a block, and the block on its other side.
package net.createmod.catnip.math;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record BlockFace(BlockPos pos, Direction face) {
    public BlockPos getConnectedPos() { return pos.relative(face, 1); }
}
