// Stand-in for the Paper server (stubs/): a command that plugin.yml declares.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor)        { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter)    { this.tabCompleter = tabCompleter; }

    /**
     * Unlike Bukkit, this skips the permission check and sends no usage message when the executor
     * returns false.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
