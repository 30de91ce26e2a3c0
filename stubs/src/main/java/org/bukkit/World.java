// Stand-in for the Paper server (stubs/): a world that records which chunks were generated.
package org.bukkit;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class World {

    private final String name;
    private final Set<Long> generated = new HashSet<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /** Generates the chunk and completes the future on the main thread at a later tick, as Paper does. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> {
            if (generate) generated.add(key(x, z));
            future.complete(isChunkGenerated(x, z) ? new Chunk() : null);
        });
        return future;
    }

    public boolean isChunkGenerated(int x, int z) { return generated.contains(key(x, z)); }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
}
