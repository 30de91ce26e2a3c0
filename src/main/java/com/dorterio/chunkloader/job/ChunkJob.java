package com.dorterio.chunkloader.job;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a single chunk-generation job: metadata, progress queue, and
 * completion tracking.
 *
 * <p>Thread-safety notes:
 * <ul>
 *   <li>{@link #pendingQueue} and {@link #completedKeys} are not synchronized;
 *       {@link #getCompletedKeysSnapshot()} returns a copy for serialization.</li>
 *   <li>{@link #status} is {@code volatile} for safe cross-thread status reads.</li>
 * </ul>
 *
 * <p>Chunk keys are encoded as {@code (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL)}.
 * Use {@link #encodeKey(int, int)}, {@link #decodeX(long)}, and
 * {@link #decodeZ(long)} to convert between raw chunk coordinates and the key.
 */
public class ChunkJob {

    private final UUID id;
    private final String worldName;
    private final int centerX;
    private final int centerZ;
    private final int radius;
    private final long startTime;

    /** Remaining chunks to generate, in the order they were supplied. */
    private final Deque<Long> pendingQueue;

    /** Set of successfully generated chunk keys. */
    private final Set<Long> completedKeys;

    private final int totalChunks;

    private volatile JobStatus status;

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    /**
     * Create a new job from a freshly-built list of chunk keys.
     *
     * @param id      unique job id
     * @param worldName name of the target world
     * @param centerX starting chunk X (center of circle)
     * @param centerZ starting chunk Z (center of circle)
     * @param radius  radius in chunks
     * @param allKeys ordered list of chunk keys
     */
    public ChunkJob(UUID id, String worldName, int centerX, int centerZ,
                    int radius, List<Long> allKeys) {
        this.id = id;
        this.worldName = worldName;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.startTime = System.currentTimeMillis();
        // Total is fixed at build time from the full list; later requeues do not change it.
        this.totalChunks = allKeys.size();
        this.completedKeys = new HashSet<>(allKeys.size());
        this.pendingQueue = new ArrayDeque<>(allKeys);
        // New jobs start as PAUSED; the engine's start() is expected to switch the status.
        this.status = JobStatus.PAUSED; // Not yet started
    }

    /**
     * Restore a job from saved state (pending + completed keys).
     *
     * @param id            original job id
     * @param worldName     target world
     * @param centerX       starting chunk X
     * @param centerZ       starting chunk Z
     * @param radius        radius in chunks
     * @param allKeys       full ordered list (used to recompute totalChunks)
     * @param completedKeys already-generated chunk keys
     * @param startTime     original start timestamp
     */
    public ChunkJob(UUID id, String worldName, int centerX, int centerZ, int radius,
                    List<Long> allKeys, Set<Long> completedKeys, long startTime) {
        this.id = id;
        this.worldName = worldName;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.startTime = startTime;
        this.totalChunks = allKeys.size();
        // Copied so later markCompleted calls do not change the caller's set.
        this.completedKeys = new HashSet<>(completedKeys);

        // Build pending queue by filtering already-completed entries, preserving original order
        this.pendingQueue = new ArrayDeque<>();
        // Keys already completed are dropped, keeping original order, e.g. allKeys [A,B,C] with
        // completed {B} gives a queue [A,C].
        for (Long key : allKeys) {
            if (!this.completedKeys.contains(key)) {
                this.pendingQueue.add(key);
            }
        }

        this.status = JobStatus.PAUSED;
    }

    // -----------------------------------------------------------------------
    // Chunk-key helpers (static)
    // -----------------------------------------------------------------------

    /** Encode chunk coordinates into a single long key. */
    public static long encodeKey(int chunkX, int chunkZ) {
        // X fills the high 32 bits; Z is masked so a negative Z does not sign-extend over X, e.g.
        // (1,-1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** Decode chunk X from a key produced by {@link #encodeKey}. */
    public static int decodeX(long key) {
        // The arithmetic shift restores the sign of X; the int cast on Z keeps only the low 32
        // bits and restores its sign.
        return (int) (key >> 32);
    }

    /** Decode chunk Z from a key produced by {@link #encodeKey}. */
    public static int decodeZ(long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    // -----------------------------------------------------------------------
    // Mutation helpers
    // -----------------------------------------------------------------------

    /** Remove and return the next chunk key from the queue, or {@code null} if empty. */
    public Long pollNext() {
        return pendingQueue.poll();
    }

    /** Mark a chunk key as completed. */
    public void markCompleted(long key) {
        // A set, so marking the same key twice counts it once in completedCount.
        completedKeys.add(key);
    }

    /** Re-queue a key at the front of the pending queue. */
    public void requeueFront(long key) {
        // The key goes to the front so a retried chunk is handled before the rest of the queue.
        pendingQueue.addFirst(key);
    }

    // -----------------------------------------------------------------------
    // Query accessors
    // -----------------------------------------------------------------------

    public int totalChunks()    { return totalChunks; }
    public int completedCount() { return completedKeys.size(); }
    public int pendingCount()   { return pendingQueue.size(); }

    /** Progress percentage 0–100. */
    public double percentDone() {
        if (totalChunks == 0) return 100.0;
        // Counts any key marked completed, so it can exceed 100 if keys outside the job are
        // marked.
        return (completedKeys.size() * 100.0) / totalChunks;
    }

    /** Milliseconds elapsed since the job started. */
    public long elapsedMs() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Estimate remaining time based on average ms/chunk so far.
     * Returns {@code -1} if no chunks have been completed yet.
     */
    public long estimatedRemainingMs() {
        int done = completedCount();
        // Returns -1 with nothing done, so there is no division by zero.
        if (done == 0) return -1;
        long elapsed = elapsedMs();
        // Elapsed time runs from the original startTime, including time while paused, so after a
        // restart the rate looks slower, e.g. 10 done in 20 s with 30 pending gives 60000 ms.
        double msPerChunk = (double) elapsed / done;
        return (long) (msPerChunk * pendingCount());
    }

    // -----------------------------------------------------------------------
    // Getters / setters
    // -----------------------------------------------------------------------

    public UUID     getId()        { return id; }
    public String   getWorldName() { return worldName; }
    public int      getCenterX()   { return centerX; }
    public int      getCenterZ()   { return centerZ; }
    public int      getRadius()    { return radius; }
    public long     getStartTime() { return startTime; }
    public JobStatus getStatus()   { return status; }

    public void setStatus(JobStatus status) { this.status = status; }

    /**
     * Returns a snapshot (copy) of completed keys for serialization.
     */
    public Set<Long> getCompletedKeysSnapshot() {
        // Copied because the live set is not synchronized and serialization may happen while
        // chunks complete.
        return new HashSet<>(completedKeys);
    }
}
