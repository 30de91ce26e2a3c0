// Stand-in for the Paper server (stubs/): the static entry point to the running stand-in Server.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    static void setServer(Server server) { Bukkit.server = server; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static World getWorld(String name)    { return server.getWorld(name); }
    public static double[] getTPS()              { return server.getTPS(); }
    public static double getAverageTickTime()    { return server.getAverageTickTime(); }
}
