/*
 * Sends each joining player who holds chunkloader.use one line on the engine's active job, with
 * status and progress; nothing is sent when no job exists.
 */
package com.dorterio.chunkloader.listener;

import com.dorterio.chunkloader.job.ChunkJob;
import com.dorterio.chunkloader.processing.GenerationEngine;
import com.dorterio.chunkloader.util.MessageUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells a joining player with {@code chunkloader.use} about the active job.
 */
public class PlayerJoinListener implements Listener {

    private final GenerationEngine engine;

    public PlayerJoinListener(GenerationEngine engine) {
        this.engine = engine;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ChunkJob job = engine.getActiveJob();
        // The job is null before any start and after end() finishes or cancels one, so then nobody
        // is told.
        if (job == null || !player.hasPermission("chunkloader.use")) return;

        // %,d groups thousands and %.1f%% prints one decimal plus a literal percent sign, e.g. "0
        // / 13 chunks (0.0%)".
        MessageUtil.sendInfo(player, String.format(
                "A chunk generation job is %s: %,d / %,d chunks (%.1f%%). See /chunkloader status.",
                job.getStatus(), job.completedCount(), job.totalChunks(), job.percentDone()));
    }
}
