/*
 * Drives the plug-in end to end. Each test loads it from target/classes through the console host
 * on a stub server, types /pregen lines and advances the server by calling tick. It then inspects
 * what the stub world recorded as generated or unloaded, the console replies, the captured log
 * messages and the progress file under the temporary root. Calling enable again builds a new
 * plug-in instance on the same root; the config and progress files stay on disk, so this stands
 * for a restart.
 */
package com.evvino.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import consolehost.ConsoleHost;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's commands, with the plug-in loaded from the build output as the console host loads it. */
class PreGenPluginTest {

    /**
     * A fresh root per test, so each test starts from the jar's default config and no progress
     * files.
     */
    @TempDir
    File root;
    private final World world = new World("world");
    private final List<String> logged = new ArrayList<>();
    /**
     * Not final: some tests swap in a server with other worlds before calling enable again.
     */
    private Server server = new Server(world, new World("nether"));
    private ConsoleHost host;

    @BeforeEach
    void enable() throws Exception {
        host = new ConsoleHost(server, new File("target/classes"), root);
        // List.add always returns true, so the filter rejects every record: messages are collected
        // here and nothing is published by the logger.
        host.plugin.getLogger().setFilter(record -> !logged.add(record.getMessage()));
    }

    /** Types a console line; returns what it answered, without colour codes. */
    private String run(String line) {
        List<String> messages = server.getConsoleSender().messages;
        int before = messages.size();
        host.dispatch(server.getConsoleSender(), line);
        // Only the replies added by this line are joined; the regex removes the section sign and
        // the code character of each colour.
        return String.join("\n", messages.subList(before, messages.size())).replaceAll("\u00a7.", "");
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private String console() {
        return String.join("\n", server.getConsoleSender().messages);
    }

    private File progress() {
        return new File(root, "plugins/PreGen/progress/world.yml");
    }

    private YamlConfiguration saved() {
        return YamlConfiguration.loadConfiguration(progress());
    }

    /**
     * Keys of a square 2r+1 chunks wide, in the world stub's "x,z" form; centre -5,-7 with radius
     * 2 gives x -7..-3 and z -9..-5, 25 keys.
     */
    private static Set<String> square(int centerX, int centerZ, int radius) {
        Set<String> chunks = new HashSet<>();
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                chunks.add(x + "," + z);
            }
        }
        return chunks;
    }

    /** Resumes the run of radius 2 in world; each of its 25 chunks has then been asked for and counted. */
    private void resumeAndFinishRadius2() {
        run("pregen resume world");
        ticks(50);
        // A set comparison ignores order and repeats; only the start test also checks the list
        // size.
        assertEquals(square(0, 0, 2), new HashSet<>(world.generated));
        assertTrue(console().contains("Finished 'world': 25 chunks"), console());
    }

    @Test
    void enableWritesTheConfigAndBringsBackSavedRunsOfLoadedWorlds() throws Exception {
        assertTrue(new File(root, "plugins/PreGen/config.yml").isFile());
        run("pregen start world 1");
        run("pregen start nether 1");
        ticks(20);
        // The restarted server has no nether, so only the world run comes back; its 9 chunks of
        // radius 1 finished within the 20 ticks, hence DONE.
        server = new Server(world);
        enable();
        String status = run("pregen status");
        assertTrue(status.contains("World: world") && status.contains("DONE"), status);
        assertFalse(status.contains("nether"), status);
    }

    @Test
    void startAsksForEachChunkAroundTheCenterOnceAndFinishes() {
        run("pregen start world 2 -5 -7");
        ticks(50);
        // 25 list entries for 25 distinct keys, so no chunk was asked for twice.
        assertEquals(25, world.generated.size());
        assertEquals(square(-5, -7, 2), new HashSet<>(world.generated));
        assertEquals(square(-5, -7, 2), new HashSet<>(world.unloaded));
        assertTrue(console().contains("Finished 'world': 25 chunks"), console());
        assertTrue(saved().getBoolean("done"));
    }

    @Test
    void configCapsRequestsAndDecidesUnloadingAndSaving() {
        YamlConfiguration config = host.plugin.getConfig();
        config.set("chunks-per-tick", 3);
        config.set("parallel-chunks", 5);
        config.set("save-every", 2);
        config.set("unload-after-generate", false);
        run("pregen start world 2");
        ticks(1);
        // chunks-per-tick caps the first tick at 3 requests.
        assertEquals(3, world.generated.size());
        ticks(1);
        // Three requests were still outstanding when the second tick began.
        assertEquals(5, world.generated.size());
        assertTrue(world.unloaded.isEmpty());
        assertEquals(2, saved().getLong("chunksDone"));
    }

    @Test
    void aChunkThatFailsIsLoggedAndNotCounted() throws Exception {
        server = new Server(new World("world") {
            @Override
            public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
                // Only chunk 0,0 fails, with an already failed future; every other chunk goes
                // through the stub.
                return x == 0 && z == 0 ? CompletableFuture.failedFuture(new IllegalStateException("broken"))
                        : super.getChunkAtAsync(x, z, generate);
            }
        });
        enable();
        run("pregen start world 1");
        ticks(20);
        assertTrue(logged.contains("Failed to generate chunk 0,0 in 'world': broken"), logged.toString());
        // Radius 1 covers 9 chunks; the failed one is left out of the count, giving 8.
        assertTrue(console().contains("Finished 'world': 8 chunks"), console());
    }

    @Test
    void pauseHoldsTheRunAndResumeFinishesIt() {
        run("pregen start world 2");
        ticks(1);
        assertTrue(run("pregen pause world").contains("Paused"));
        ticks(20);
        // The default config asks for 4 chunks in the first tick; the 20 paused ticks add none.
        assertEquals(4, world.generated.size());
        assertTrue(run("pregen status world").contains("PAUSED"));
        resumeAndFinishRadius2();
    }

    @Test
    void stopSavesAndAfterARestartResumeGoesOnFromTheCursor() throws Exception {
        run("pregen start world 2");
        ticks(3);
        run("pregen stop world");
        ticks(5);
        int asked = world.generated.size();
        YamlConfiguration saved = saved();
        // 3,725,000 ms is 3725 s, or 1 h 2 min 5 s, which the finish message prints as 1h02m05s.
        saved.set("elapsedMs", 3_725_000L);
        saved.save(progress());
        enable();
        // The restored run is idle, and the 20 ticks ask for no further chunk until it is resumed.
        assertTrue(run("pregen status world").contains("IDLE"));
        ticks(20);
        assertEquals(asked, world.generated.size());
        resumeAndFinishRadius2();
        assertTrue(console().contains("chunks in 1h02m05s"), console());
    }

    @Test
    void cancelEndsTheRunAndDeletesItsProgress() {
        run("pregen start world 2");
        ticks(2);
        run("pregen stop world");
        // stop wrote the progress file that cancel must delete.
        assertTrue(progress().isFile());
        assertTrue(run("pregen cancel world").contains("Cancelled"));
        assertFalse(progress().exists());
        assertTrue(run("pregen status world").contains("No pre-generation run for 'world'"));
    }

    @Test
    void statusShowsOneRunOrEveryRun() {
        assertTrue(run("pregen status").contains("No pre-generation runs"));
        run("pregen start world 1");
        run("pregen start nether 3");
        String all = run("pregen status");
        assertTrue(all.contains("World: world") && all.contains("World: nether") && all.contains("RUNNING"), all);
        String one = run("pregen status nether");
        // 3 chunks of 16 blocks each give 48 blocks.
        assertTrue(one.contains("Radius: 3 chunks (48 blocks)") && !one.contains("World: world"), one);
    }

    @Test
    void statusIsBroadcastToPlayersWithThePermissionUnlessTurnedOff() {
        Player op = new Player("pregen.use");
        Player other = new Player();
        server.getOnlinePlayers().add(op);
        server.getOnlinePlayers().add(other);
        // An interval of 0 turns broadcasts off for this run.
        host.plugin.getConfig().set("broadcast-interval-seconds", 0);
        run("pregen start world 20");
        ticks(40);
        assertTrue(op.messages.isEmpty());
        run("pregen pause world");
        // The new interval is set while paused and takes effect once the run resumes; 20 ticks
        // then bring exactly one broadcast.
        host.plugin.getConfig().set("broadcast-interval-seconds", 1);
        run("pregen resume world");
        ticks(20);
        assertEquals(1, op.messages.size());
        assertTrue(op.messages.get(0).contains("chunks/s"), op.messages.get(0));
        assertTrue(other.messages.isEmpty());
    }

    @Test
    void noChunkIsAskedForWhileTpsIsBelowMinTps() {
        // The stub server's TPS never exceeds 20, so 21 throttles every tick.
        host.plugin.getConfig().set("min-tps", 21.0);
        run("pregen start world 1");
        ticks(30);
        assertTrue(world.generated.isEmpty());
        // The throttle is logged once, not on each of the 30 ticks.
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).startsWith("Throttling pre-gen in 'world' (TPS 20.00 < 21.0)"), logged.get(0));
        host.plugin.getConfig().set("min-tps", 17.0);
        // Lowered mid-run, min-tps is read again on the next tick, which asks for 4 chunks.
        ticks(1);
        assertEquals(4, world.generated.size());
    }

    @Test
    void disableStopsAndSavesEveryRun() {
        run("pregen start world 2");
        ticks(2);
        // onDisable is called directly; the host's scheduler keeps ticking, so the 10 ticks show
        // that nothing more is asked for.
        host.plugin.onDisable();
        ticks(10);
        assertEquals(8, world.generated.size());
        YamlConfiguration saved = saved();
        // 8 chunks were asked for, yet the saved count is 4, so the saved state differs from the
        // number of requests at the moment of the stop.
        assertEquals(1, saved.getInt("currentRing"));
        assertEquals(3, saved.getInt("currentIndex"));
        assertEquals(4, saved.getLong("chunksDone"));
        assertFalse(saved.getBoolean("done"));
    }

    @Test
    void errorsGetAMessageOrTheUsage() {
        assertTrue(run("pregen start mars 2").contains("Unknown world: mars"));
        // A world that does not exist and a loaded world without a run get different messages.
        assertTrue(run("pregen pause mars").contains("Unknown world: mars"));
        assertTrue(run("pregen pause world").contains("No pre-generation run for 'world'"));
        run("pregen start world 2");
        // A second start is refused while the run is running, before its radius is even read.
        assertTrue(run("pregen start world 3").contains("is running"));
        // A non-numeric radius or centre, a missing radius, no subcommand, no world, and an
        // unknown subcommand all make the handler return false, so the host prints the usage from
        // plugin.yml.
        for (String line : new String[] {"pregen start nether two", "pregen start nether 2 1 x", "pregen start nether",
                "pregen", "pregen pause", "pregen jump world"}) {
            assertTrue(run(line).startsWith("/pregen start <world> <radius>"), line);
        }
    }
}
