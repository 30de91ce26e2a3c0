// Stand-in for the Paper server (stubs/).
package org.bukkit.event;

public interface Listener {
}
