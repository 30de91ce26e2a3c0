package com.dorterio.chunkloader;

import com.dorterio.chunkloader.command.ChunkLoaderCommand;
import com.dorterio.chunkloader.config.ConfigManager;
import com.dorterio.chunkloader.job.ChunkJob;
import com.dorterio.chunkloader.job.JobSerializer;
import com.dorterio.chunkloader.listener.PlayerJoinListener;
import com.dorterio.chunkloader.processing.GenerationEngine;

import java.util.Optional;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point for the ChunkLoader plugin.
 *
 * <p>Lifecycle:
 * <ul>
 *   <li>{@link #onEnable()} — registers all components, loads any
 *       saved job from {@code active_job.json}, and auto-resumes it by
 *       calling {@link GenerationEngine#start(ChunkJob, org.bukkit.command.CommandSender)}
 *       with the console sender.</li>
 *   <li>{@link #onDisable()} — delegates to
 *       {@link GenerationEngine#shutdown()} to pause the active job and
 *       save its state.</li>
 * </ul>
 */
public final class ChunkLoaderPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private JobSerializer jobSerializer;
    private GenerationEngine generationEngine;

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    @Override
    public void onEnable() {
        // 1. Ensure config.yml exists in the plugin data folder.
        saveDefaultConfig();

        // 2. Initialise core services.
        this.configManager   = new ConfigManager(this);
        this.jobSerializer   = new JobSerializer(this);
        // The engine takes both the config and the serializer, so those two must be built first;
        // the listener and command below both hold this engine instance.
        this.generationEngine = new GenerationEngine(this, configManager, jobSerializer);

        // 3. Register the player join listener.
        getServer().getPluginManager()
                .registerEvents(new PlayerJoinListener(generationEngine), this);

        // 4. Register the /chunkloader command.
        ChunkLoaderCommand commandHandler = new ChunkLoaderCommand(
                this, generationEngine, configManager);
        // Returns null when plugin.yml declares no "chunkloader" command, so the plugin still
        // enables but has no command.
        PluginCommand pluginCommand = getCommand("chunkloader");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(commandHandler);
            pluginCommand.setTabCompleter(commandHandler);
        } else {
            getLogger().severe("Failed to register /chunkloader command — check plugin.yml!");
        }

        // 5. Check for a previously saved (paused / interrupted) job.
        //    If found, auto-resume it in the console.
        Optional<ChunkJob> savedJob = jobSerializer.load();
        // A restored job starts with PAUSED status; start() is called with the console as sender
        // because no player is tied to a restart.
        savedJob.ifPresent(job -> {
            getLogger().info(
                    "Restoring chunk generation job from previous session: "
                    + job.completedCount() + "/" + job.totalChunks()
                    + " chunks done (" + String.format("%.1f", job.percentDone()) + "%)");
            // This runs after the listener and command are registered, so both see the resumed job
            // at once.
            generationEngine.start(job, getServer().getConsoleSender());
        });

        getLogger().info("ChunkLoader v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // The null check covers onDisable being called when onEnable failed before the engine was
        // built.
        ChunkJob activeJob = generationEngine != null ? generationEngine.getActiveJob() : null;
        if (activeJob != null) {
            getLogger().info("Server shutting down — pausing active chunk generation job and saving state.");
            // Shutdown is only called when a job exists; with no active job nothing is paused or
            // saved.
            generationEngine.shutdown();
        }
        getLogger().info("ChunkLoader disabled.");
    }

    // ---------------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------------

    public ConfigManager getConfigManager() { return configManager; }
    public JobSerializer getJobSerializer()  { return jobSerializer; }
    public GenerationEngine getGenerationEngine() { return generationEngine; }
}
