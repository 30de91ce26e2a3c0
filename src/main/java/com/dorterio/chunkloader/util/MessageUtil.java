/*
 * Formats ChunkLoader chat output for a command sender, with every line starting with a bold gold
 * prefix. The simple send methods differ only in the color of the text after the prefix. The
 * progress and status methods read counts, percentages and time estimates from a chunk job, render
 * a 30-cell text bar, and send several separate lines. Durations come from the generation engine's
 * formatter, and TPS and MSPT are supplied by the caller rather than read here.
 */
package com.dorterio.chunkloader.util;

import com.dorterio.chunkloader.job.ChunkJob;
import com.dorterio.chunkloader.job.JobStatus;
import com.dorterio.chunkloader.processing.GenerationEngine;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

/**
 * Builds and sends colored Adventure chat messages for ChunkLoader output.
 */
public final class MessageUtil {

    /**
     * Adventure components are immutable, so each append builds a new message and this shared
     * prefix is never altered.
     */
    private static final Component PREFIX = Component.text("[ChunkLoader] ")
            .color(NamedTextColor.GOLD)
            .decoration(TextDecoration.BOLD, true);

    private MessageUtil() {}

    public static void sendInfo(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message).color(NamedTextColor.AQUA)));
    }

    public static void sendSuccess(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message).color(NamedTextColor.GREEN)));
    }

    public static void sendError(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message).color(NamedTextColor.RED)));
    }

    public static void sendWarning(CommandSender sender, String message) {
        sender.sendMessage(PREFIX.append(Component.text(message).color(NamedTextColor.YELLOW)));
    }

    /**
     * Sends a multi-line progress report for an active job.
     */
    public static void sendProgress(CommandSender sender, ChunkJob job, double tps, double mspt) {
        int done     = job.completedCount();
        int total    = job.totalChunks();
        double pct   = job.percentDone();
        long remMs   = job.estimatedRemainingMs();
        // A negative estimate means the job cannot predict its remaining time yet, so a
        // placeholder is shown instead of passing the value to the duration formatter.
        String eta   = remMs < 0 ? "calculating..." : GenerationEngine.formatDuration(remMs);

        String bar = buildProgressBar(pct, 30);

        // Each line is sent as its own message so every row gets the prefix.
        sender.sendMessage(PREFIX.append(Component.text("Progress:").color(NamedTextColor.GOLD)));
        sender.sendMessage(PREFIX.append(
                Component.text(bar + " " + String.format("%.1f", pct) + "%")
                         .color(NamedTextColor.YELLOW)));
        // The %,d format adds grouping separators for the default locale, so 12345 chunks print as
        // 12,345.
        sender.sendMessage(PREFIX.append(
                Component.text(String.format(
                        "Chunks: %,d / %,d  |  TPS: %.1f  |  MSPT: %.1f  |  ETA: %s",
                        done, total, tps, mspt, eta)).color(NamedTextColor.GRAY)));
    }

    /**
     * Sends a full status block including stats.
     */
    public static void sendStatus(CommandSender sender, ChunkJob job, double tps, double mspt) {
        JobStatus status = job.getStatus();
        // The switch expression has no default, so Java requires it to cover every JobStatus
        // constant; adding a constant means adding a case here.
        NamedTextColor statusColor = switch (status) {
            case RUNNING   -> NamedTextColor.GREEN;
            case PAUSED    -> NamedTextColor.YELLOW;
            case CANCELLED -> NamedTextColor.RED;
            case DONE      -> NamedTextColor.AQUA;
        };

        sender.sendMessage(PREFIX.append(
                Component.text("─── Chunk Generation Status ───").color(NamedTextColor.GOLD)));
        sender.sendMessage(PREFIX.append(
                Component.text("Status: ").color(NamedTextColor.GRAY)
                         .append(Component.text(status.name()).color(statusColor))));
        sender.sendMessage(PREFIX.append(
                Component.text(String.format(
                        "World:  %s  |  Center: (%d, %d)  |  Radius: %d",
                        job.getWorldName(),
                        job.getCenterX(), job.getCenterZ(), job.getRadius()))
                        .color(NamedTextColor.GRAY)));

        // percentDone is called twice in this method, so the bar and the printed figure could
        // differ slightly if the job advances between the calls.
        String bar     = buildProgressBar(job.percentDone(), 30);
        sender.sendMessage(PREFIX.append(
                Component.text(bar + " " + String.format("%.1f", job.percentDone()) + "%")
                         .color(NamedTextColor.YELLOW)));

        sender.sendMessage(PREFIX.append(
                Component.text(String.format(
                        "Chunks: %,d / %,d  |  Pending: %,d",
                        job.completedCount(), job.totalChunks(), job.pendingCount()))
                        .color(NamedTextColor.GRAY)));

        long elapsed   = job.elapsedMs();
        long remaining = job.estimatedRemainingMs();
        // Unlike the progress report, an unknown estimate here prints N/A.
        String etaStr  = remaining < 0 ? "N/A" : GenerationEngine.formatDuration(remaining);

        sender.sendMessage(PREFIX.append(
                Component.text(String.format(
                        "Elapsed: %s  |  ETA: %s  |  TPS: %.1f  |  MSPT: %.1f",
                        GenerationEngine.formatDuration(elapsed), etaStr, tps, mspt))
                        .color(NamedTextColor.GRAY)));
    }

    private static String buildProgressBar(double percent, int width) {
        // At 37.5% with width 30, 37.5 / 100 × 30 is 11.25, which rounds to 11 filled cells and
        // leaves 19 empty.
        int filled = (int) Math.round(percent / 100.0 * width);
        // Clamping keeps repeat from getting a negative count when the percentage falls outside 0
        // to 100.
        filled     = Math.max(0, Math.min(filled, width));
        return "[" + "█".repeat(filled) + "░".repeat(width - filled) + "]";
    }
}
