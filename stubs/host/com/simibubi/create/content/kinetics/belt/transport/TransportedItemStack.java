// Stand-in for Create's TransportedItemStack: an item stack at a position along a belt.
package com.simibubi.create.content.kinetics.belt.transport;

import net.minecraft.world.item.ItemStack;

public class TransportedItemStack {
    public ItemStack stack;
    public float beltPosition;

    public TransportedItemStack(ItemStack stack, float beltPosition) {
        this.stack = stack;
        this.beltPosition = beltPosition;
    }
}
