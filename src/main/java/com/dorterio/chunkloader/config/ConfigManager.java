package com.dorterio.chunkloader.config;

import com.dorterio.chunkloader.ChunkLoaderPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads, caches, and provides typed access to {@code config.yml} values.
 *
 * <p>Call {@link #reload()} after editing the config file to apply changes
 * without a full server restart.
 */
public class ConfigManager {

    private final ChunkLoaderPlugin plugin;

    // Cached values (populated by load())
    private int    chunksPerBatch;
    private int    batchDelayTicks;
    private double tpsThreshold;
    private double msptThreshold;
    private int    slowBatchSize;
    private int    slowDelayTicks;
    private int    progressIntervalSeconds;

    public ConfigManager(ChunkLoaderPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    private void load() {
        FileConfiguration cfg = plugin.getConfig();

        // Values outside the range are clamped instead of rejected, e.g. chunks-per-batch 500
        // becomes 200 and 0 becomes 1.
        this.chunksPerBatch           = clamp(cfg.getInt("chunks-per-batch", 10), 1, 200);
        this.batchDelayTicks          = clamp(cfg.getInt("batch-delay-ticks", 5), 1, 200);
        // The two thresholds are not range-checked, so any double from the file is used as is.
        this.tpsThreshold             = cfg.getDouble("tps-threshold", 18.0);
        this.msptThreshold            = cfg.getDouble("mspt-threshold", 45.0);
        this.slowBatchSize            = clamp(cfg.getInt("slow-batch-size", 3), 1, 50);
        this.slowDelayTicks           = clamp(cfg.getInt("slow-delay-ticks", 20), 1, 200);
        // Only the lower bound is enforced; 0 is allowed here.
        this.progressIntervalSeconds  = Math.max(0, cfg.getInt("progress-interval-seconds", 5));
    }

    /** Reload from disk and re-apply all values. */
    public void reload() {
        // The file must be re-read before load(), or load() would copy the old cached values
        // again.
        plugin.reloadConfig();
        load();
    }

    /** Clamp {@code value} between {@code min} and {@code max}. */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ── Getters ────────────────────────────────────────────────────────────────

    public int    getChunksPerBatch()          { return chunksPerBatch; }
    public int    getBatchDelayTicks()         { return batchDelayTicks; }
    public double getTpsThreshold()            { return tpsThreshold; }
    public double getMsptThreshold()           { return msptThreshold; }
    public int    getSlowBatchSize()           { return slowBatchSize; }
    public int    getSlowDelayTicks()          { return slowDelayTicks; }
    public int    getProgressIntervalSeconds() { return progressIntervalSeconds; }
}
