// Stand-in for the Paper server (stubs/): where a player stands.
package org.bukkit;

public class Location {

    private final int blockX;
    private final int blockZ;

    public Location(int blockX, int blockZ) {
        this.blockX = blockX;
        this.blockZ = blockZ;
    }

    public int getBlockX() { return blockX; }
    public int getBlockZ() { return blockZ; }
}
