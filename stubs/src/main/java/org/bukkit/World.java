// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A world that only records which chunks were generated and unloaded, as "x,z". */
public class World {

    private final String name;
    public final List<String> generated = new ArrayList<>();
    public final List<String> unloaded = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        generated.add(x + "," + z);
        return CompletableFuture.completedFuture(new Chunk(x, z));
    }

    public boolean unloadChunkRequest(int x, int z) {
        unloaded.add(x + "," + z);
        return true;
    }
}
