package com.dorterio.chunkloader.command;

import com.dorterio.chunkloader.ChunkLoaderPlugin;
import com.dorterio.chunkloader.config.ConfigManager;
import com.dorterio.chunkloader.job.ChunkJob;
import com.dorterio.chunkloader.job.ChunkSelector;
import com.dorterio.chunkloader.job.JobStatus;
import com.dorterio.chunkloader.processing.GenerationEngine;
import com.dorterio.chunkloader.processing.TpsMonitor;
import com.dorterio.chunkloader.util.MessageUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for {@code /chunkloader}.
 *
 * <p>Sub-commands:
 * <pre>
 *   /chunkloader <radius>   — start a new generation job
 *   /chunkloader status     — show job progress and TPS/MSPT
 *   /chunkloader pause      — pause the running job
 *   /chunkloader resume     — resume a paused job
 *   /chunkloader cancel     — cancel and discard the job
 *   /chunkloader reload     — reload config.yml (admin only)
 * </pre>
 *
 * <p>Smart-restart guards:
 * <ul>
 *   <li>Sending a new radius while a job is RUNNING prompts the player to pause or cancel first.</li>
 *   <li>Sending a new radius while a job is PAUSED refuses to start and asks to cancel or resume.</li>
 * </ul>
 */
public class ChunkLoaderCommand implements CommandExecutor, TabCompleter {

    /** Maximum radius accepted to prevent accidental server overload. */
    private static final int MAX_RADIUS = 1_000;

    private final ChunkLoaderPlugin plugin;
    private final GenerationEngine engine;
    private final ConfigManager config;

    public ChunkLoaderCommand(ChunkLoaderPlugin plugin,
                              GenerationEngine engine,
                              ConfigManager config) {
        this.plugin = plugin;
        this.engine = engine;
        this.config = config;
    }

    // ---------------------------------------------------------------------------
    // CommandExecutor
    // ---------------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender,
                             Command command,
                             String label,
                             String[] args) {

        // Checked before any sub-command, so "reload" needs both chunkloader.use and
        // chunkloader.admin.
        if (!sender.hasPermission("chunkloader.use")) {
            MessageUtil.sendError(sender, "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender, label);
            return true;
        }

        // Any first argument that is not a known word falls through to handleStart and is parsed
        // as a radius, so a typo reports "Invalid argument".
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "status"  -> handleStatus(sender);
            case "pause"   -> handlePause(sender);
            case "resume"  -> handleResume(sender);
            case "cancel"  -> handleCancel(sender);
            case "reload"  -> handleReload(sender);
            default        -> handleStart(sender, sub); // treat sub as radius string
        }

        return true;
    }

    // ---------------------------------------------------------------------------
    // Sub-command handlers
    // ---------------------------------------------------------------------------

    private void handleStart(CommandSender sender, String radiusStr) {
        // Only a player provides a center location
        if (!(sender instanceof Player player)) {
            MessageUtil.sendError(sender, "Only players can start a chunk generation job (need a center location).");
            return;
        }

        int radius;
        try {
            // Leading signs parse here, so "-5" reaches the positive check below instead of
            // failing as text.
            radius = Integer.parseInt(radiusStr);
        } catch (NumberFormatException e) {
            MessageUtil.sendError(sender,
                    "Invalid argument '" + radiusStr + "'. Usage: /chunkloader <radius|status|pause|resume|cancel>");
            return;
        }

        if (radius <= 0) {
            MessageUtil.sendError(sender, "Radius must be a positive integer.");
            return;
        }

        // Every key is boxed in one list, and again on each save: at MAX_RADIUS the circle holds
        // about π·1000² ≈ 3.1 million keys.
        if (radius > MAX_RADIUS) {
            MessageUtil.sendError(sender, "Radius is too large (max " + MAX_RADIUS
                    + "). Provided: " + radius);
            return;
        }

        // Smart-restart guard
        ChunkJob existing = engine.getActiveJob();
        // A job with status DONE or CANCELLED that is still returned here passes both guards, but
        // the later re-check refuses any non-null active job.
        if (existing != null && existing.getStatus() == JobStatus.RUNNING) {
            MessageUtil.sendError(sender,
                    "A chunk generation job is already running. Use /chunkloader pause or cancel first.");
            return;
        }
        if (existing != null && existing.getStatus() == JobStatus.PAUSED) {
            MessageUtil.sendWarning(sender,
                    "There is already a paused job. Cancel it first with /chunkloader cancel,"
                    + " or resume it with /chunkloader resume.");
            return;
        }

        // Capture world and center snapshot — must not be accessed off-thread.
        World world = player.getWorld();
        // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors toward
        // negative infinity, e.g. block -1 gives chunk -1 and block 31 gives chunk 1.
        int centerX = player.getLocation().getBlockX() >> 4;
        int centerZ = player.getLocation().getBlockZ() >> 4;

        // Show the selection preview
        int estimatedChunks = ChunkSelector.countChunks(radius);
        MessageUtil.sendInfo(sender,
                "Preparing job: " + estimatedChunks + " chunks in a radius-" + radius
                + " circle at (" + centerX + ", " + centerZ
                + ") in world '" + world.getName() + "'...");

        // Build the key list off the main thread, then hand the job back to the
        // main thread to start it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs off the main thread; it only uses the captured ints and the world reference,
            // not the player.
            List<Long> keys = ChunkSelector.selectCircular(centerX, centerZ, radius);
            ChunkJob job = new ChunkJob(UUID.randomUUID(), world.getName(),
                    centerX, centerZ, radius, keys);
            // The job is handed back to the main thread so engine.start and getActiveJob run where
            // the other handlers run.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Re-check inside the sync callback: a job may have been started
                // while the queue was being built off-thread.
                if (engine.getActiveJob() != null) {
                    MessageUtil.sendError(sender,
                            "A job was started by someone else while preparing. Aborting.");
                    return;
                }
                engine.start(job, sender);
            });
        });
    }

    private void handleStatus(CommandSender sender) {
        ChunkJob job = engine.getActiveJob();
        if (job == null) {
            MessageUtil.sendInfo(sender, "No active chunk generation job.");
            return;
        }
        // A new monitor is built for each status call, using the current config.
        var tps = new TpsMonitor(config);
        MessageUtil.sendStatus(sender, job, tps.getTps(), tps.getMspt());
    }

    private void handlePause(CommandSender sender) {
        ChunkJob job = engine.getActiveJob();
        if (job == null) {
            MessageUtil.sendError(sender, "No active job to pause.");
            return;
        }
        if (job.getStatus() != JobStatus.RUNNING) {
            MessageUtil.sendWarning(sender, "Job is not running (current status: " + job.getStatus() + ").");
            return;
        }
        // The success text claims progress is saved; this handler does no save itself.
        engine.pause();
        MessageUtil.sendSuccess(sender, "Chunk generation paused. Progress saved.");
    }

    private void handleResume(CommandSender sender) {
        // Resume and cancel pass straight to the engine, which reports to the sender on its own.
        engine.resume(sender);
    }

    private void handleCancel(CommandSender sender) {
        engine.cancel(sender);
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("chunkloader.admin")) {
            MessageUtil.sendError(sender, "You need chunkloader.admin permission to reload the config.");
            return;
        }
        config.reload();
        MessageUtil.sendSuccess(sender, "Configuration reloaded.");
    }

    // ---------------------------------------------------------------------------
    // TabCompleter
    // ---------------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender,
                                      Command command,
                                      String alias,
                                      String[] args) {
        // Without chunkloader.use no suggestions are shown, matching onCommand.
        if (!sender.hasPermission("chunkloader.use")) return List.of();

        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            // Numeric entries are only example radii; any positive value up to MAX_RADIUS is
            // accepted.
            List<String> suggestions = List.of(
                    "status", "pause", "resume", "cancel", "reload",
                    "10", "25", "50", "100", "250", "500");
            return suggestions.stream()
                    .filter(s -> s.startsWith(partial))
                    .toList();
        }
        return List.of();
    }

    // ---------------------------------------------------------------------------
    // Help
    // ---------------------------------------------------------------------------

    private void sendUsage(CommandSender sender, String label) {
        MessageUtil.sendInfo(sender, "Usage:");
        sender.sendMessage("  /" + label + " <radius>  — Start chunk generation");
        sender.sendMessage("  /" + label + " status    — Show current job status");
        sender.sendMessage("  /" + label + " pause     — Pause the active job");
        sender.sendMessage("  /" + label + " resume    — Resume a paused job");
        sender.sendMessage("  /" + label + " cancel    — Cancel and discard the active job");
        sender.sendMessage("  /" + label + " reload    — Reload config.yml");
    }
}
