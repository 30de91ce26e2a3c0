// Stand-in for the Paper server (stubs/): a loaded chunk; the plugin reads nothing from it.
package org.bukkit;

public class Chunk {
}
