package com.dorterio.chunkloader.job;

import com.dorterio.chunkloader.ChunkLoaderPlugin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Serializes / deserializes the active {@link ChunkJob} to /
 * from a single JSON file in the plugin data folder, enabling
 * auto-resume after a server restart.
 *
 * <p>File location: {@code <plugin-data>/jobs/active_job.json}
 *
 * <p>Format:
 * <pre>
 * {
 *   "id":            "uuid-string",
 *   "worldName":     "world",
 *   "centerX":       0,
 *   "centerZ":       0,
 *   "radius":        500,
 *   "startTime":     1700000000000,
 *   "allKeys":       [0, 1, -1, ...],
 *   "completedKeys": [0, 1, ...]
 * }
 * </pre>
 */
public class JobSerializer {

    private static final String JOB_FILE_NAME = "active_job.json";
    /**
     * Pretty printing puts each key on its own line, so large jobs give large files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final ChunkLoaderPlugin plugin;
    private final File jobFile;

    public JobSerializer(ChunkLoaderPlugin plugin) {
        this.plugin = plugin;
        File jobsDir = new File(plugin.getDataFolder(), "jobs");
        if (!jobsDir.exists()) {
            // The mkdirs result is not checked; a failed create shows up later as an IOException
            // on save.
            jobsDir.mkdirs();
        }
        this.jobFile = new File(jobsDir, JOB_FILE_NAME);
    }

    // ---------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------

    /**
     * Persist {@code job} to disk. The original full key list ({@code allKeys})
     * is required so the file is self-contained.
     *
     * @param job     the current job
     * @param allKeys the complete list of chunk keys for this radius (needed for totalChunks + resume)
     */
    public void save(ChunkJob job, List<Long> allKeys) {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("id", job.getId().toString());
            root.addProperty("worldName", job.getWorldName());
            root.addProperty("centerX", job.getCenterX());
            root.addProperty("centerZ", job.getCenterZ());
            root.addProperty("radius", job.getRadius());
            root.addProperty("startTime", job.getStartTime());

            // Write full key list so we can recompute the pending queue on resume
            JsonArray allKeysArray = new JsonArray(allKeys.size());
            for (Long key : allKeys) allKeysArray.add(key);
            root.add("allKeys", allKeysArray);

            // Snapshot of completed keys
            Set<Long> completed = job.getCompletedKeysSnapshot();
            JsonArray completedArray = new JsonArray(completed.size());
            for (Long key : completed) completedArray.add(key);
            root.add("completedKeys", completedArray);

            // The writer replaces the file in place; an interrupted write leaves a partial file,
            // which load then rejects and deletes.
            try (FileWriter writer = new FileWriter(jobFile)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            // A failed save is only logged; the in-memory job keeps running.
            plugin.getLogger().log(Level.WARNING, "Failed to save job state to disk", e);
        }
    }

    /**
     * Attempt to load a previously saved job from disk.
     *
     * @return an {@link Optional} containing the restored {@link ChunkJob},
     *         or empty if no save file exists or it cannot be parsed.
     */
    public Optional<ChunkJob> load() {
        if (!jobFile.exists()) return Optional.empty();

        try (FileReader reader = new FileReader(jobFile)) {
            // Missing fields throw a NullPointerException and bad values throw parse errors; both
            // reach the catch below.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

            UUID id = UUID.fromString(root.get("id").getAsString());
            String worldName = root.get("worldName").getAsString();
            int centerX = root.get("centerX").getAsInt();
            int centerZ = root.get("centerZ").getAsInt();
            int radius = root.get("radius").getAsInt();
            long startTime = root.get("startTime").getAsLong();

            JsonArray allKeysArray = root.getAsJsonArray("allKeys");
            List<Long> allKeys = new ArrayList<>(allKeysArray.size());
            for (JsonElement element : allKeysArray) allKeys.add(element.getAsLong());

            JsonArray completedArray = root.getAsJsonArray("completedKeys");
            Set<Long> completedKeys = new HashSet<>(completedArray.size());
            for (JsonElement element : completedArray) completedKeys.add(element.getAsLong());

            ChunkJob job = new ChunkJob(id, worldName, centerX, centerZ, radius,
                    allKeys, completedKeys, startTime);
            return Optional.of(job);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Failed to load saved job state — starting fresh. File: " + jobFile.getPath(), e);
            // Corrupt file: delete so we don't loop on bad data
            jobFile.delete();
            return Optional.empty();
        }
    }

    /**
     * Delete the save file.
     */
    public void clear() {
        // Missing files are skipped; a failed delete is logged and not thrown.
        if (jobFile.exists() && !jobFile.delete()) {
            plugin.getLogger().warning("Could not delete job file: " + jobFile.getPath());
        }
    }
}
