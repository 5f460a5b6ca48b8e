// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit;

/** A chunk, by its coordinates. */
public record Chunk(int x, int z) {
}
