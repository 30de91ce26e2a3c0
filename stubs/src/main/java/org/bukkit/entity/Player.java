// Stand-in for the Paper server (stubs/): a player who joined at the console with "join".
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final World world;
    private final Location location;

    public Player(String name, Set<String> permissions, PrintStream out, World world, Location location) {
        super(name, permissions, out);
        this.world = world;
        this.location = location;
    }

    public World getWorld()       { return world; }
    /**
     * This returns the same Location on every call, while Paper returns a copy.
     */
    public Location getLocation() { return location; }
}
