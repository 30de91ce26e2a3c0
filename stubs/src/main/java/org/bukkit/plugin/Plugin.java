// Stand-in for the Paper server (stubs/).
package org.bukkit.plugin;

public interface Plugin {
}
