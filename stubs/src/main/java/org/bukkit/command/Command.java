// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit.command;

/** A command of plugin.yml, as handed to the plug-in. */
public class Command {
}
