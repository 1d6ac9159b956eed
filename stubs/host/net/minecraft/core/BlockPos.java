// Stand-in for Minecraft's BlockPos: a block's coordinates.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public BlockPos immutable() { return this; }

    /**
     * Always builds a new position, where Minecraft returns this for distance 0.
     */
    public BlockPos relative(Direction direction, int distance) {
        return new BlockPos(
            x + direction.x * distance,
            y + direction.y * distance,
            z + direction.z * distance
        );
    }
}
