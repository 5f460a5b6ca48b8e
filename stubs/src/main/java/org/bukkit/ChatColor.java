// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit;

/** Colour codes: a section sign and the colour's character. */
public enum ChatColor {
    GREEN('a'), AQUA('b'), RED('c'), GOLD('6'), YELLOW('e'), WHITE('f'), GRAY('7');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
