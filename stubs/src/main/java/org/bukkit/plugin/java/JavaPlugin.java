// Stand-in for the Paper server (stubs/): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private ClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Host: called by the server once it has created the plugin's main class. */
    public final void init(Server server, PluginDescriptionFile description, ClassLoader loader,
                           File dataFolder, PrintStream out) {
        this.server = server;
        this.description = description;
        this.loader = loader;
        this.dataFolder = dataFolder;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer()                      { return server; }
    public PluginDescriptionFile getDescription()  { return description; }
    public File getDataFolder()                    { return dataFolder; }
    public Logger getLogger()                      { return logger; }

    /** Copies the jar's config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try {
            // Unlike Bukkit, the jar's config.yml is not set as defaults, so a key missing from
            // the file gives the caller's default.
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        } catch (IOException | RuntimeException e) {
            // This also logs when the file is merely absent, while Bukkit quietly gives an empty
            // config in that case.
            logger.log(Level.SEVERE, "Cannot load config.yml", e);
            config = FileConfiguration.empty();
        }
    }

    /** {@code null} for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        if (!description.getCommands().containsKey(name)) return null;
        return commands.computeIfAbsent(name, n -> new PluginCommand());
    }
}
