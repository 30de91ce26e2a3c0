// Stand-in for the Paper server (stubs/): a command as handed to its executor.
package org.bukkit.command;

/**
 * Unlike Bukkit's Command, this one has no name, aliases or permission.
 */
public class Command {
}
