// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** An online player with the given permissions. */
public class Player extends CommandSender {

    public Player(String... permissions) {
        super(permissions);
    }
}
