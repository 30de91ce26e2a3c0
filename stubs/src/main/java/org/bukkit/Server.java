// Stand-in for the Paper server (stubs/): the host. Not a Minecraft server: it loads one plugin, ticks 20 times a
// second, keeps one world, "world", that records generated chunks, and runs the lines typed at its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private static final long TICK_NANOS = 50_000_000L;

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final CommandSender console;
    private final Map<String, Player> players = new HashMap<>();
    /** Start and duration, in nanoseconds, of the last 21 ticks. */
    private final Deque<long[]> ticks = new ArrayDeque<>();
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new CommandSender("CONSOLE", null, out);
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager()   { return pluginManager; }
    public CommandSender getConsoleSender()   { return console; }
    public BukkitScheduler getScheduler()     { return scheduler; }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    /** Ticks a second over the last 20 ticks, at most 20. */
    public double[] getTPS() {
        // Returns one value, from the last 20 ticks; Paper's getTPS returns three, averaged over
        // 1, 5 and 15 minutes.
        if (ticks.size() < 2) return new double[] {20};
        double seconds = (ticks.getLast()[0] - ticks.getFirst()[0]) / 1e9;
        return new double[] {Math.min(20, (ticks.size() - 1) / seconds)};
    }

    /** Mean milliseconds the last ticks took. */
    public double getAverageTickTime() {
        return ticks.stream().mapToLong(tick -> tick[1]).average().orElse(0) / 1e6;
    }

    /** Host: creates the plugin whose plugin.yml the loader holds, gives it plugins/NAME/ and enables it. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, loader, new File(folder, "plugins/" + description.getName()), out);
        plugin.onEnable();
        return plugin;
    }

    /** Host: one tick of the main thread. */
    public void tick() {
        long start = System.nanoTime();
        scheduler.tick();
        ticks.addLast(new long[] {start, System.nanoTime() - start});
        if (ticks.size() > 21) ticks.removeFirst();
    }

    /**
     * Host: runs one console line, on the main thread: "join NAME X Z [PERMISSION...]", "[tab] [NAME] COMMAND
     * [ARGS...]" (as player NAME, else as the console; "tab" prints the completions of the last argument) or
     * "stop". Returns false once the server has stopped.
     */
    public boolean dispatch(String line) throws ReflectiveOperationException {
        String[] words = line.strip().replaceFirst("^/", "").split("\\s+");
        switch (words[0]) {
            case "":
                return true;
            case "stop":
                stop();
                return false;
            case "join":
                Player player = new Player(words[1], new HashSet<>(Arrays.asList(words).subList(4, words.length)),
                        out, world, new Location(Integer.parseInt(words[2]), Integer.parseInt(words[3])));
                players.put(player.getName(), player);
                out.println(player.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
                return true;
            default:
        }
        boolean tab = words[0].equals("tab");
        int at = tab ? 1 : 0;
        CommandSender sender = at < words.length && players.containsKey(words[at]) ? players.get(words[at++]) : console;
        String label = at < words.length ? words[at].replaceFirst("^/", "") : "";
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            out.println("Unknown command or player: " + label);
            return true;
        }
        String[] args = Arrays.copyOfRange(words, at + 1, words.length);
        if (tab) {
            out.println("Tab completions for " + sender.getName() + ": "
                    + command.tabComplete(sender, label, args.length == 0 ? new String[] {""} : args));
        } else {
            command.execute(sender, label, args);
        }
        return true;
    }

    /** Host: disables the plugin and cancels its tasks. */
    public void stop() {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
    }

    /** Starts the server in the working folder with the plugin jar given, reading console lines from standard input. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-stand-in-1.0-server.jar PLUGIN.jar");
            System.exit(2);
        }
        Server server = new Server(new File("."), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // The end of input stops the server, as "stop" does.
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        for (long next = System.nanoTime(); ; next += TICK_NANOS) {
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    if (!server.dispatch(line)) return;
                } catch (Exception e) {
                    System.out.println("Error in '" + line + "': " + e);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, (next + TICK_NANOS - System.nanoTime()) / 1_000_000));
        }
    }
}
