// Stand-in for Minecraft's Level: block entities by position; a chunk is loaded once something is
// placed in it.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Level {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();

    public Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    public boolean hasChunkAt(BlockPos pos) { return loadedChunks.contains(chunk(pos)); }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return hasChunkAt(pos) ? blockEntities.get(pos) : null;
    }

    /** Places the block entity, removing the one it replaces. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity replaced = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (replaced != null) replaced.setRemoved();
        blockEntity.setLevel(this);
        loadedChunks.add(chunk(blockEntity.getBlockPos()));
    }

    private static List<Integer> chunk(BlockPos pos) { return List.of(pos.x() >> 4, pos.z() >> 4); }
}
