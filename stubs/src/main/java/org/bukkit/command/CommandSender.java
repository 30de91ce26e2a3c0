// Stand-in for the Paper server (stubs/): the console or a player; each message is printed as a line.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSender implements Audience {

    private final String name;
    /** {@code null} holds every permission, as the console does. */
    private final Set<String> permissions;
    private final PrintStream out;

    public CommandSender(String name, Set<String> permissions, PrintStream out) {
        this.name = name;
        this.permissions = permissions;
        this.out = out;
    }

    public String getName() { return name; }

    /**
     * Paper also grants permissions that plugin.yml marks as default; this stub ignores those
     * defaults.
     */
    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    public void sendMessage(String message) {
        out.println("to " + name + ": " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
