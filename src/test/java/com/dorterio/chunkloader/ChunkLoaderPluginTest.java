/*
 * Each test writes a config, starts the server in a temp folder, types console lines through
 * dispatch and advances time with tick(). It then checks the printed output, the world's generated
 * chunks or the saved job file. The helpers count progress by watching chunks appear in a radius-5
 * circle around the player's chunk, so any job of radius 5 or less is fully visible. Calling
 * start() again builds a new Server and World, which is how a restart after stop is simulated.
 */
package com.dorterio.chunkloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorterio.chunkloader.config.ConfigManager;
import com.dorterio.chunkloader.job.ChunkJob;
import com.dorterio.chunkloader.job.ChunkSelector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plugin on the stand-in server from stubs/, as an admin does: enabled by the server, driven by console
 * lines, and read back from the world, the messages and the save file. Steve stands at block (100, -40): chunk (6, -3).
 */
class ChunkLoaderPluginTest {

    /**
     * A fresh folder per test, so no config or job file carries over between tests.
     */
    @TempDir
    Path folder;

    /**
     * Collects everything the server, plugin and players are sent; every assertion searches this
     * text.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Replaced by each start(); the Server constructor also repoints the static Bukkit calls to
     * it.
     */
    private Server server;

    // ---------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------

    @Test
    void enableCopiesTheConfigAndRegistersTheCommand() throws Exception {
        // No config was written first, so enabling must copy the bundled config.yml into the
        // plugin folder.
        start();
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8),
                Files.readString(folder.resolve("plugins/ChunkLoader/config.yml")));
        // (?s) lets .* span the line breaks of the whole output.
        assertTrue(out().matches("(?s).*\\[INFO] \\[ChunkLoader] ChunkLoader v\\S+ enabled\\..*"), out());
        run("chunkloader status");
        assertOut("to CONSOLE: [ChunkLoader] No active chunk generation job.");
    }

    @Test
    void startGeneratesTheCircleCenterFirstAndReportsProgress() throws Exception {
        // A report interval of 1 makes the once-a-second progress timer report on every run.
        config("chunks-per-batch: 1\nprogress-interval-seconds: 1\n");
        start();
        startJob(2);
        // With one chunk per batch, the first batch must be the centre chunk (6, -3).
        assertEquals(1, nextBatch(500));
        assertTrue(world().isChunkGenerated(6, -3));
        tickUntil("to Steve: [ChunkLoader] Chunk generation finished: 13 chunks");
        int inBox = 0;
        // This box reaches 4 chunks out from the centre, past the radius-2 circle, so finding
        // exactly 13 here shows nothing outside the circle was generated.
        for (int x = 2; x <= 10; x++) {
            for (int z = -7; z <= 1; z++) inBox += world().isChunkGenerated(x, z) ? 1 : 0;
        }
        assertEquals(13, inBox);
        assertEquals(13, generated(2));
        assertOut("to Steve: [ChunkLoader] Progress:");
        // end() clears the active job, so a new start is accepted once a job is done.
        run("Steve chunkloader 2");
        tickUntil("to Steve: [ChunkLoader] Chunk generation started");
    }

    @Test
    void statusShowsTheJob() throws Exception {
        start();
        startJob(2);
        run("Steve chunkloader status");
        // Nothing is done yet, hence 0 / 13, an elapsed time of 0s and no ETA.
        for (String line : List.of("Status: RUNNING", "World:  world  |  Center: (6, -3)  |  Radius: 2",
                "Chunks: 0 / 13  |  Pending: 13", "Elapsed: 0s  |  ETA: N/A  |  TPS: ")) {
            assertOut("to Steve: [ChunkLoader] " + line);
        }
    }

    @Test
    void pauseHaltsTheJobAndSavesIt() throws Exception {
        config("chunks-per-batch: 1\n");
        start();
        run("chunkloader pause");
        assertOut("to CONSOLE: [ChunkLoader] No active job to pause.");
        startJob(3);
        nextBatch(500);
        nextBatch(500);
        // The second pause meets a job that is already PAUSED and is refused.
        run("Steve chunkloader pause", "Steve chunkloader pause");
        assertOut("to Steve: [ChunkLoader] Chunk generation paused. Progress saved.");
        assertOut("to Steve: [ChunkLoader] Job is not running (current status: PAUSED).");
        JsonObject saved = JsonParser.parseString(Files.readString(jobFile())).getAsJsonObject();
        // The file keeps all 29 keys of the radius-3 circle, but only the 2 chunks from the two
        // one-chunk batches are completed.
        assertEquals(29, saved.getAsJsonArray("allKeys").size());
        assertEquals(2, saved.getAsJsonArray("completedKeys").size());
        // A paused job must generate nothing more, even over 100 ticks.
        assertEquals(0, nextBatch(100));
    }

    @Test
    void resumeGoesOnWithAPausedJob() throws Exception {
        start();
        run("chunkloader resume");
        assertOut("to CONSOLE: [ChunkLoader] No active job to resume.");
        startJob(2);
        run("Steve chunkloader resume");
        assertOut("to Steve: [ChunkLoader] Job is not paused (current status: RUNNING).");
        // Pause and resume come back to back, so the finish message proves the restarted loop goes
        // on.
        run("Steve chunkloader pause", "Steve chunkloader resume");
        assertOut("to Steve: [ChunkLoader] Chunk generation resumed.");
        tickUntil("to Steve: [ChunkLoader] Chunk generation finished: 13 chunks");
        // end() clears the serializer, so a finished job leaves no save file.
        assertFalse(Files.exists(jobFile()));
    }

    @Test
    void cancelDiscardsTheJobAndItsSaveFile() throws Exception {
        start();
        run("chunkloader cancel");
        assertOut("to CONSOLE: [ChunkLoader] No active job to cancel.");
        startJob(2);
        run("Steve chunkloader pause");
        // Pausing saves the job, so a file exists here for cancel to remove.
        assertTrue(Files.exists(jobFile()));
        run("Steve chunkloader cancel", "Steve chunkloader status");
        assertOut("to Steve: [ChunkLoader] Chunk generation cancelled.");
        assertOut("to Steve: [ChunkLoader] No active chunk generation job.");
        assertFalse(Files.exists(jobFile()));
        // After cancel, no batch runs and no chunk appears.
        assertEquals(0, nextBatch(50));
    }

    @Test
    void reloadNeedsAdminAndTheNextBatchUsesTheNewValues() throws Exception {
        config("chunks-per-batch: 1\n");
        start();
        startJob(5);
        config("chunks-per-batch: 4\n");
        // This player holds chunkloader.use but not chunkloader.admin, so the reload is refused.
        run("join Alex 0 0 chunkloader.use", "Alex chunkloader reload");
        assertOut("to Alex: [ChunkLoader] You need chunkloader.admin permission to reload the config.");
        // The refused reload left the old size of 1 in force.
        assertEquals(1, nextBatch(500));
        run("Steve chunkloader reload");
        assertOut("to Steve: [ChunkLoader] Configuration reloaded.");
        // runBatch reads the batch size anew each time, so the reloaded 4 applies at once.
        assertEquals(4, nextBatch(500));
    }

    @Test
    void usageAndPermissionToUse() throws Exception {
        start();
        // The bare console command prints usage; the player joins without permissions, so three
        // commands are each refused.
        run("chunkloader", "join Alex 100 -40", "Alex chunkloader 2", "Alex chunkloader status", "Alex chunkloader");
        assertOut("to CONSOLE: [ChunkLoader] Usage:");
        assertOut("to CONSOLE:   /chunkloader status    — Show current job status");
        // Counts the refusal messages: splitting on the message gives one more piece than there
        // are matches.
        assertEquals(3, out().split("to Alex: \\[ChunkLoader] You don't have permission to use this command\\.").length - 1);
        assertEquals(0, nextBatch(50));
    }

    @Test
    void tabCompletesTheFirstArgumentForPlayersWithPermission() throws Exception {
        start();
        run("join Steve 0 0 chunkloader.use", "join Alex 0 0",
                "tab Steve chunkloader re", "tab Steve chunkloader 2", "tab Alex chunkloader re");
        // Completions are filtered by the typed prefix; a player without permission gets none.
        assertOut("Tab completions for Steve: [resume, reload]");
        assertOut("Tab completions for Steve: [25, 250]");
        assertOut("Tab completions for Alex: []");
    }

    @Test
    void batchesShrinkAndSlowDownWhileTheServerLags() throws Exception {
        // The batch settings stay the same through the test; only the lag thresholds change
        // between reloads.
        String batches = "chunks-per-batch: 5\nbatch-delay-ticks: 1\nslow-batch-size: 2\nslow-delay-ticks: 40\n";
        // getTPS never returns more than 20, so a threshold of 21 marks the server as lagging on
        // every batch.
        config(batches + "tps-threshold: 21\n");
        start();
        startJob(5);
        // Lagging, so the slow size of 2 is used.
        assertEquals(2, nextBatch(500));
        // The next batch waits the 40-tick slow delay, longer than these 30 ticks.
        assertEquals(0, nextBatch(30));
        // TPS can never drop below 0, but the mean tick time is never negative, so it is always
        // above -1 and the server still counts as lagging.
        config(batches + "tps-threshold: 0\nmspt-threshold: -1\n");
        run("chunkloader reload");
        // Still lagging, so again 2 chunks; the earlier 40-tick delay was already scheduled and
        // still applies.
        assertEquals(2, nextBatch(500));
        // Without thresholds in the file, the defaults apply and the next batch reads them as not
        // lagging.
        config(batches);
        run("chunkloader reload");
        assertEquals(5, nextBatch(500));
        // At the 1-tick normal delay, the following batch of 5 comes within 3 ticks.
        assertEquals(5, nextBatch(3));
    }

    @Test
    void aStoppedServerSavesTheJobAndTheNextStartFinishesOnlyThePendingChunks() throws Exception {
        config("chunks-per-batch: 1\nbatch-delay-ticks: 1\n");
        start();
        startJob(2);
        // Three one-chunk batches leave 3 of 13 done, which the restore line shows as 23.1%.
        for (int i = 0; i < 3; i++) nextBatch(500);
        World before = world();
        // stop() runs onDisable, which pauses and saves the job, and then cancels the plugin's
        // tasks.
        server.stop();
        assertOut("pausing active chunk generation job and saving state.");
        // Clears the first run's output so later assertions see only the second run.
        output.reset();
        // The new Server has an empty new World; the saved job must be picked up from the file.
        start();
        assertOut("[INFO] [ChunkLoader] Restoring chunk generation job from previous session: 3/13 chunks done (23.1%)");
        tickUntil("to CONSOLE: [ChunkLoader] Chunk generation finished: 13 chunks");
        for (long key : ChunkSelector.selectCircular(6, -3, 2)) {
            int x = ChunkJob.decodeX(key);
            int z = ChunkJob.decodeZ(key);
            // Each chunk must be generated in exactly one of the two worlds: 3 before the stop, 10
            // after. So the restored job neither repeated nor skipped a chunk.
            assertTrue(before.isChunkGenerated(x, z) != world().isChunkGenerated(x, z), x + ", " + z);
        }
        assertFalse(Files.exists(jobFile()));
    }

    @Test
    void joiningPlayersWithPermissionAreToldAboutTheActiveJob() throws Exception {
        start();
        // This player joins before any job exists, so no message is due; a later joiner without
        // permission gets none either.
        run("join Carl 0 0 chunkloader.use");
        startJob(2);
        run("join Bob 0 0 chunkloader.use", "join Alex 0 0");
        assertOut("to Bob: [ChunkLoader] A chunk generation job is RUNNING: 0 / 13 chunks (0.0%).");
        assertFalse(out().contains("to Carl:") || out().contains("to Alex:"), out());
    }

    // ---------------------------------------------------------------------------
    // Rules and error paths
    // ---------------------------------------------------------------------------

    @Test
    void startIsRefusedFromTheConsoleForBadRadiiAndWhileAJobRunsOrIsPaused() throws Exception {
        start();
        run("chunkloader 5", "join Steve 100 -40 chunkloader.use",
                "Steve chunkloader abc", "Steve chunkloader 0", "Steve chunkloader 1001");
        assertOut("to CONSOLE: [ChunkLoader] Only players can start a chunk generation job");
        assertOut("to Steve: [ChunkLoader] Invalid argument 'abc'.");
        assertOut("to Steve: [ChunkLoader] Radius must be a positive integer.");
        assertOut("to Steve: [ChunkLoader] Radius is too large (max 1000). Provided: 1001");
        startJob(2);
        run("Steve chunkloader 3");
        assertOut("to Steve: [ChunkLoader] A chunk generation job is already running.");
        run("Steve chunkloader pause", "Steve chunkloader 3");
        assertOut("to Steve: [ChunkLoader] There is already a paused job.");
        // Only the first valid start gets as far as preparing a job; the later ones are refused
        // before that.
        assertEquals(1, out().split("Preparing job").length - 1);
    }

    @Test
    void aCorruptSaveFileIsLoggedDeletedAndIgnored() throws Exception {
        Files.createDirectories(jobFile().getParent());
        // Truncated JSON, so parsing the save file fails at enable.
        Files.writeString(jobFile(), "{ \"id\": ");
        start();
        assertOut("[WARNING] [ChunkLoader] Failed to load saved job state");
        assertFalse(Files.exists(jobFile()));
        run("chunkloader status");
        assertOut("to CONSOLE: [ChunkLoader] No active chunk generation job.");
    }

    @Test
    void configValuesOutsideTheirRangeAreClampedAndMissingOnesDefault() throws Exception {
        // Each value is outside its allowed range; progress-interval-seconds of -3 must become 0.
        config("chunks-per-batch: 500\nbatch-delay-ticks: 0\nslow-batch-size: 99\nslow-delay-ticks: 999\n"
                + "progress-interval-seconds: -3\n");
        ConfigManager config = start().getConfigManager();
        // Expected clamps: 500 to 200, 0 to 1, 99 to 50, 999 to 200 and -3 to 0.
        assertEquals(List.of(200, 1, 50, 200, 0), List.of(config.getChunksPerBatch(), config.getBatchDelayTicks(),
                config.getSlowBatchSize(), config.getSlowDelayTicks(), config.getProgressIntervalSeconds()));
        // tps-threshold is missing from the file, so its default of 18.0 is expected.
        assertEquals(18.0, config.getTpsThreshold());
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    /** Starts the stand-in server in the test folder and enables the plugin from the class path. */
    private ChunkLoaderPlugin start() throws Exception {
        server = new Server(folder.toFile(), new PrintStream(output, true, UTF_8));
        // load reads plugin.yml from the test class path, builds the main class and calls
        // onEnable.
        return (ChunkLoaderPlugin) server.load(getClass().getClassLoader());
    }

    /**
     * Replaces the whole config file; tests call it before start or before a reload so the plugin
     * reads it.
     */
    private void config(String yaml) throws IOException {
        Path file = folder.resolve("plugins/ChunkLoader/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    private Path jobFile() {
        return folder.resolve("plugins/ChunkLoader/jobs/active_job.json");
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) server.dispatch(line);
    }

    /** Steve, who may reload, starts a job of the radius given. */
    private void startJob(int radius) throws Exception {
        // Joins at block (100, -40) with both permissions, then starts a job from there.
        run("join Steve 100 -40 chunkloader.use chunkloader.admin", "Steve chunkloader " + radius);
        tickUntil("to Steve: [ChunkLoader] Chunk generation started");
    }

    private void tickUntil(String text) throws InterruptedException {
        // Gives up after 3000 ticks; assertOut then fails and shows the full output.
        for (int i = 0; i < 3000 && !out().contains(text); i++) {
            server.tick();
            Thread.sleep(1);
        }
        assertOut(text);
    }

    /** Ticks until the next batch completes, at most maxTicks; returns how many chunks it generated. */
    private int nextBatch(int maxTicks) {
        int before = generated(5);
        // Stops at the first tick in which any watched chunk becomes generated, or after maxTicks.
        for (int i = 0; i < maxTicks && generated(5) == before; i++) server.tick();
        return generated(5) - before;
    }

    /** How many chunks of the circle of this radius around Steve's chunk are generated. */
    private int generated(int radius) {
        // Radius 5 covers every job these tests start, so all of a job's chunks are counted.
        return (int) ChunkSelector.selectCircular(6, -3, radius).stream()
                .filter(key -> world().isChunkGenerated(ChunkJob.decodeX(key), ChunkJob.decodeZ(key))).count();
    }

    private World world() {
        // Reads through Bukkit, so it always returns the newest server's world.
        return Bukkit.getWorld("world");
    }

    private String out() {
        return output.toString(UTF_8);
    }

    private void assertOut(String text) {
        assertTrue(out().contains(text), () -> "missing \"" + text + "\" in:\n" + out());
    }
}
