// Stand-in for Create's BeltInventory: the items on a straight belt of some segments, moving one
// way from its start.
package com.simibubi.create.content.kinetics.belt.transport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class BeltInventory {
    public final Level level;
    public final BlockPos start;
    public final Direction movement;
    public final int length;
    public final List<TransportedItemStack> items = new ArrayList<>();

    public BeltInventory(Level level, BlockPos start, Direction movement, int length) {
        this.level = level;
        this.start = start;
        this.movement = movement;
        this.length = length;
    }

    public BlockPos segment(int index) { return start.relative(movement, index); }
}
