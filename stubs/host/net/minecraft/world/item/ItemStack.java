// Stand-in for Minecraft's ItemStack: a count of one item, which stacks up to its maximum.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0, 64);

    private final String item;
    private final int count;
    private final int maxStackSize;

    public ItemStack(String item, int count, int maxStackSize) {
        this.item = item;
        this.count = count;
        this.maxStackSize = maxStackSize;
    }

    /**
     * Only the count decides emptiness here, while Minecraft also treats an air stack as empty.
     */
    public boolean isEmpty() { return count <= 0; }

    public int getCount() { return count; }

    public int getMaxStackSize() { return maxStackSize; }

    public boolean isSameItem(ItemStack other) { return item.equals(other.item); }

    public ItemStack copyWithCount(int count) { return new ItemStack(item, count, maxStackSize); }

    @Override public String toString() { return isEmpty() ? "empty" : count + " " + item; }
}
