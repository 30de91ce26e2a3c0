package com.dorterio.chunkloader.job;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Produces an ordered list of chunk keys inside a circle of the given
 * radius, sorted center-first.
 *
 * <p>Strategy: iterate over every (dx, dz) lattice point in the bounding box
 * of the circle, include those within the radius, then sort by squared
 * distance from the center and break ties by coordinate so chunks near the
 * center of the circle are generated first.
 *
 * <p>Time complexity: O(N log N) where N = number of chunks inside the
 * circle ≈ π·r².
 */
public final class ChunkSelector {

    private ChunkSelector() { /* utility class */ }

    /**
     * Build the chunk list for a circular region.
     *
     * @param centerX starting chunk X
     * @param centerZ starting chunk Z
     * @param radius radius in number of chunks (must be ≥ 0)
     * @return ordered list of chunk keys (encoded via {@link ChunkJob#encodeKey})
     * @throws IllegalArgumentException if {@code radius} is negative
     */
    public static List<Long> selectCircular(int centerX, int centerZ, int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Radius must be non-negative, got: " + radius);
        }

        // Pre-size: roughly π·r² entries
        int estimatedSize = (int) (Math.PI * radius * radius) + 4;

        // Store (distSq, key) pairs so we can sort by distance without re-computing
        record ChunkEntry(long distSq, long key) {}
        List<ChunkEntry> entries = new ArrayList<>(estimatedSize);

        double radiusSquared = (double) radius * radius;

        for (int dx = -radius; dx <= radius; dx++) {
            // Maximum |dz| for this dx such that dx²+dz² ≤ r²
            int dzMax = (int) Math.floor(Math.sqrt(radiusSquared - (double) dx * dx));
            for (int dz = -dzMax; dz <= dzMax; dz++) {
                double distSq = (double) dx * dx + (double) dz * dz;
                // The dzMax bound already makes this hold; the check is kept as a guard against
                // rounding.
                if (distSq <= radiusSquared) {
                    int cx = centerX + dx;
                    int cz = centerZ + dz;
                    // distSq is a sum of squared ints, so the cast to long is exact.
                    entries.add(new ChunkEntry((long) distSq, ChunkJob.encodeKey(cx, cz)));
                }
            }
        }

        // Sort by distance from center ascending; break ties by coordinate for determinism
        entries.sort(Comparator.comparingLong(ChunkEntry::distSq)
                .thenComparingLong(e -> ChunkJob.decodeX(e.key()))
                .thenComparingLong(e -> ChunkJob.decodeZ(e.key())));

        List<Long> keys = new ArrayList<>(entries.size());
        for (ChunkEntry e : entries) {
            keys.add(e.key());
        }

        return keys;
    }

    /**
     * Returns the total number of chunks inside the circular region without
     * building the full list.
     *
     * @param radius circle radius in chunks
     * @return chunk count (exact)
     */
    public static int countChunks(int radius) {
        // Uses the same dzMax formula as selectCircular so the preview count equals the list size,
        // e.g. radius 1 gives 1+3+1 = 5.
        if (radius < 0) return 0;
        int count = 0;
        double radiusSquared = (double) radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            int dzMax = (int) Math.floor(Math.sqrt(radiusSquared - (double) dx * dx));
            count += (2 * dzMax + 1); // dz ranges -dzMax..dzMax inclusive
        }
        return count;
    }
}
