package com.dorterio.chunkloader.processing;

import com.dorterio.chunkloader.ChunkLoaderPlugin;
import com.dorterio.chunkloader.config.ConfigManager;
import com.dorterio.chunkloader.job.ChunkJob;
import com.dorterio.chunkloader.job.ChunkSelector;
import com.dorterio.chunkloader.job.JobSerializer;
import com.dorterio.chunkloader.job.JobStatus;
import com.dorterio.chunkloader.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the one active {@link ChunkJob}: batches of chunk requests on the
 * main thread, one batch at a time, smaller and further apart while the
 * server lags.
 *
 * <p>Everything here runs on the main thread, including the chunk futures'
 * callbacks, since {@link ChunkJob} is not synchronized.
 */
public class GenerationEngine {

    private final ChunkLoaderPlugin plugin;
    private final ConfigManager config;
    private final JobSerializer serializer;
    private final TpsMonitor tpsMonitor;

    private ChunkJob activeJob;
    private World world;
    /** Who started or last resumed the job; gets the progress reports. */
    private CommandSender reportTo;
    private BukkitTask batchTask;
    private BukkitTask progressTask;
    /** Chunk requests of the current batch that have not completed yet. */
    private int inFlight;
    private int secondsSinceReport;

    public GenerationEngine(ChunkLoaderPlugin plugin, ConfigManager config, JobSerializer serializer) {
        this.plugin = plugin;
        this.config = config;
        this.serializer = serializer;
        this.tpsMonitor = new TpsMonitor(config);
    }

    // ---------------------------------------------------------------------------
    // Job control
    // ---------------------------------------------------------------------------

    /** Make {@code job} the active job and start its batches, unless its world is not loaded. */
    public void start(ChunkJob job, CommandSender sender) {
        World jobWorld = Bukkit.getWorld(job.getWorldName());
        // Nothing changes when the world is missing; any previous active job stays active.
        if (jobWorld == null) {
            MessageUtil.sendError(sender, "World '" + job.getWorldName() + "' is not loaded; the job was not started.");
            return;
        }
        this.world = jobWorld;
        this.activeJob = job;
        // A cancelled job's chunks may still be in flight, but their callbacks no longer touch
        // this count, so it restarts here.
        this.inFlight = 0;
        job.setStatus(JobStatus.RUNNING);
        MessageUtil.sendSuccess(sender, String.format("Chunk generation started: %,d chunks to generate in world '%s'.",
                job.pendingCount(), job.getWorldName()));
        startLoop(sender);
    }

    /** Halt the running job and save it. */
    public void pause() {
        // Needs an active job. The status changes before the loop stops, so chunks still in flight
        // complete without starting another batch.
        activeJob.setStatus(JobStatus.PAUSED);
        stopLoop();
        save(activeJob);
    }

    public void resume(CommandSender sender) {
        ChunkJob job = activeJob;
        if (job == null) {
            MessageUtil.sendError(sender, "No active job to resume.");
            return;
        }
        if (job.getStatus() != JobStatus.PAUSED) {
            MessageUtil.sendWarning(sender, "Job is not paused (current status: " + job.getStatus() + ").");
            return;
        }
        job.setStatus(JobStatus.RUNNING);
        startLoop(sender);
        MessageUtil.sendSuccess(sender, "Chunk generation resumed.");
    }

    public void cancel(CommandSender sender) {
        if (activeJob == null) {
            MessageUtil.sendError(sender, "No active job to cancel.");
            return;
        }
        end(JobStatus.CANCELLED);
        MessageUtil.sendSuccess(sender, "Chunk generation cancelled.");
    }

    /** On server stop: halt the loop and save the job, so the next start restores it. */
    public void shutdown() {
        stopLoop();
        // Needs an active job; a paused job stays paused, and either way it is saved.
        if (activeJob.getStatus() == JobStatus.RUNNING) {
            activeJob.setStatus(JobStatus.PAUSED);
        }
        save(activeJob);
    }

    public ChunkJob getActiveJob() {
        return activeJob;
    }

    // ---------------------------------------------------------------------------
    // Batch loop
    // ---------------------------------------------------------------------------

    private void startLoop(CommandSender sender) {
        this.reportTo = sender;
        this.secondsSinceReport = 0;
        // A batch still in flight schedules the next one itself when it completes.
        if (inFlight == 0) {
            scheduleBatch(1);
        }
        // Every 20 ticks, about a second at full speed, so secondsSinceReport counts seconds.
        progressTask = Bukkit.getScheduler().runTaskTimer(plugin, this::reportProgress, 20, 20);
    }

    private void stopLoop() {
        if (batchTask != null) batchTask.cancel();
        if (progressTask != null) progressTask.cancel();
        batchTask = null;
        progressTask = null;
    }

    private void scheduleBatch(long delayTicks) {
        batchTask = Bukkit.getScheduler().runTaskLater(plugin, this::runBatch, delayTicks);
    }

    private void runBatch() {
        // Kept locally because end() clears activeJob before the message is built.
        ChunkJob job = activeJob;
        // A batch starts only when none is in flight, so an empty queue here means every polled
        // chunk has completed; failed ones are back in the queue.
        if (job.pendingCount() == 0) {
            end(JobStatus.DONE);
            MessageUtil.sendSuccess(reportTo, String.format("Chunk generation finished: %,d chunks in %s.",
                    job.completedCount(), formatDuration(job.elapsedMs())));
            return;
        }
        // Read at each batch, so /chunkloader reload takes effect at the next one.
        boolean lagging = tpsMonitor.isLagging();
        int size = lagging ? config.getSlowBatchSize() : config.getChunksPerBatch();
        long delay = lagging ? config.getSlowDelayTicks() : config.getBatchDelayTicks();

        List<Long> keys = new ArrayList<>(size);
        // Stops early when the queue runs out, so the last batch may be smaller.
        for (Long key; keys.size() < size && (key = job.pollNext()) != null; ) {
            keys.add(key);
        }
        // Counted before the first request, since a chunk that is already loaded may complete at once.
        inFlight = keys.size();
        for (long key : keys) {
            // An error puts the key back at the front, so it is retried first in the next batch.
            // The delay chosen for this batch is the one used after it.
            world.getChunkAtAsync(ChunkJob.decodeX(key), ChunkJob.decodeZ(key), true)
                    .whenComplete((chunk, error) -> onChunkDone(job, key, error == null, delay));
        }
    }

    private void onChunkDone(ChunkJob job, long key, boolean generated, long delay) {
        if (generated) {
            job.markCompleted(key);
        } else {
            job.requeueFront(key);
        }
        // A cancelled or replaced job's late chunks start no batch.
        if (job != activeJob || --inFlight > 0) return;
        // The last chunk of a batch schedules the next, so batches never overlap; a paused job
        // schedules none until resume starts one.
        if (job.getStatus() == JobStatus.RUNNING) {
            scheduleBatch(delay);
        }
    }

    private void reportProgress() {
        int interval = config.getProgressIntervalSeconds();
        // An interval of 0 turns reports off.
        if (interval > 0 && ++secondsSinceReport >= interval) {
            secondsSinceReport = 0;
            MessageUtil.sendProgress(reportTo, activeJob, tpsMonitor.getTps(), tpsMonitor.getMspt());
        }
    }

    /** Stop a finished or cancelled job for good; a new one may start. */
    private void end(JobStatus status) {
        // activeJob is cleared last; after that, this job's late chunks find it replaced and stop.
        // With the save file cleared, the next server start restores nothing.
        activeJob.setStatus(status);
        stopLoop();
        serializer.clear();
        activeJob = null;
    }

    /**
     * The key list is rebuilt from centre and radius on every save, so a large radius costs a full
     * selection each time.
     */
    private void save(ChunkJob job) {
        // The save file holds the full ordered key list the job was built from.
        serializer.save(job, ChunkSelector.selectCircular(job.getCenterX(), job.getCenterZ(), job.getRadius()));
    }

    // ---------------------------------------------------------------------------
    // Formatting
    // ---------------------------------------------------------------------------

    /** Format milliseconds as e.g. "1h 02m 03s", "2m 05s" or "45s". */
    public static String formatDuration(long ms) {
        // E.g. 3,723,000 ms gives "1h 02m 03s"; hours do not wrap at a day, and anything under a
        // second gives "0s".
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) return String.format("%dh %02dm %02ds", hours, minutes, seconds);
        if (minutes > 0) return String.format("%dm %02ds", minutes, seconds);
        return seconds + "s";
    }
}
