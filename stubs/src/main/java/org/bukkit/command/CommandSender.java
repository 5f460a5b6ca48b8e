// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Who a command comes from or a message goes to; keeps the messages it was sent. */
public class CommandSender {

    private final Set<String> permissions;
    public final List<String> messages = new ArrayList<>();

    public CommandSender(String... permissions) {
        this.permissions = Set.of(permissions);
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
