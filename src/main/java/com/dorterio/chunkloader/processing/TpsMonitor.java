package com.dorterio.chunkloader.processing;

import com.dorterio.chunkloader.config.ConfigManager;

import org.bukkit.Bukkit;

/**
 * Reads the server's TPS and MSPT and tells whether either is past its
 * threshold in {@code config.yml}.
 */
public class TpsMonitor {

    private final ConfigManager config;

    public TpsMonitor(ConfigManager config) {
        this.config = config;
    }

    /** TPS over the last minute. */
    public double getTps() {
        // Index 0 of Bukkit's three averages, over 1, 5 and 15 minutes.
        return Bukkit.getTPS()[0];
    }

    /** Mean milliseconds per tick. */
    public double getMspt() {
        return Bukkit.getAverageTickTime();
    }

    /** Whether TPS is below {@code tps-threshold} or MSPT above {@code mspt-threshold}. */
    public boolean isLagging() {
        // Either signal alone counts as lagging.
        return getTps() < config.getTpsThreshold() || getMspt() > config.getMsptThreshold();
    }
}
