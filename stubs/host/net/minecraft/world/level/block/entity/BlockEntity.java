// Stand-in for Minecraft's BlockEntity: the data of one block, at a position in a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity {
    private final BlockPos pos;
    private Level level;
    private boolean removed;

    public BlockEntity(BlockPos pos) { this.pos = pos; }

    public BlockPos getBlockPos() { return pos; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean isRemoved() { return removed; }

    public void setRemoved() { removed = true; }
}
