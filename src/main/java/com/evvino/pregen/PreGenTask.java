package com.evvino.pregen;

import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * One pre-generation run for a single world.
 * <p>
 * Iterates chunks ring-by-ring (square/Chebyshev rings) outward from a center
 * chunk. A once-per-tick task submits a limited number of chunks per tick using
 * the async chunk loader. TPS is monitored before each batch and generation is
 * throttled when the server is falling behind.
 */
public class PreGenTask {

    private final PreGenPlugin plugin;
    private final World world;

    private final int centerChunkX;
    private final int centerChunkZ;
    private final int radiusChunks;

    private final long totalChunks;

    // Walk cursor: ring number and index within that ring.
    private int currentRing;
    private int currentIndex;
    // Walk positions (ring << 32 | index) of requests still outstanding, and of chunks generated
    // past the oldest of them. Saves go on from that oldest request, so no chunk is skipped.
    private final TreeSet<Long> outstanding = new TreeSet<>();
    private final TreeSet<Long> doneAhead = new TreeSet<>();

    private long chunksDone;
    private long chunksSinceLastSave;

    // Timing
    private long startTimeMs;          // when this session started (0 if not running)
    private long elapsedBeforeStartMs; // accumulated elapsed from previous sessions

    private int inFlight;

    private boolean running;
    private boolean paused;
    private boolean done;

    private BukkitTask ticker;
    private BukkitTask broadcaster;

    private long lastStallReportMs;

    public PreGenTask(PreGenPlugin plugin, World world, int centerChunkX, int centerChunkZ, int radiusChunks) {
        this.plugin = plugin;
        this.world = world;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        // A negative radius is clamped to 0, which makes the run cover only the center chunk.
        this.radiusChunks = Math.max(0, radiusChunks);
        // Every ring up to the radius is full, so the total is a (2r+1) square: r = 2 gives 5 * 5
        // = 25, the same as 1 + 8 + 16 from ringSize. The math is done in long so the square
        // cannot overflow int.
        long side = 2L * this.radiusChunks + 1L;
        this.totalChunks = side * side;
    }

    // --- Getters / state ----------------------------------------------------

    public String getWorldName() {
        return world.getName();
    }

    public int getCenterChunkX() {
        return centerChunkX;
    }

    public int getCenterChunkZ() {
        return centerChunkZ;
    }

    public int getRadiusChunks() {
        return radiusChunks;
    }

    public int getCurrentRing() {
        return outstanding.isEmpty() ? currentRing : (int) (outstanding.first() >> 32);
    }

    public int getCurrentIndex() {
        return outstanding.isEmpty() ? currentIndex : outstanding.first().intValue();
    }

    public long getChunksDone() {
        return chunksDone - doneAhead.size();
    }

    public long getTotalChunks() {
        return totalChunks;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return running && !paused && !done;
    }

    /** Elapsed wall-clock time spent generating (sessions accumulated). */
    public long getElapsedMs() {
        // startTimeMs is 0 whenever no session is open, so the accumulated time alone is the
        // total.
        if (startTimeMs == 0L) {
            return elapsedBeforeStartMs;
        }
        return elapsedBeforeStartMs + (System.currentTimeMillis() - startTimeMs);
    }

    /** Restore cursor + timing from a persisted save. Does not start the run. */
    public void restore(ProgressStore.SavedState state) {
        this.currentRing = state.currentRing;
        this.currentIndex = state.currentIndex;
        this.chunksDone = state.chunksDone;
        this.elapsedBeforeStartMs = state.elapsedMs;
        this.done = state.done;
    }

    /** Begin/resume generation from the current cursor. */
    public void start() {
        // Calling this twice does nothing, and neither does calling it on a restored run that is
        // already done.
        if (done || running) {
            return;
        }
        running = true;
        paused = false;
        startTimeMs = System.currentTimeMillis();
        scheduleTicker();
        scheduleBroadcaster();
    }

    public void pause() {
        if (!running) {
            return;
        }
        // The session time is added to the total before startTimeMs is cleared, so later reads of
        // elapsed time don't count it twice.
        if (startTimeMs != 0L) {
            elapsedBeforeStartMs += System.currentTimeMillis() - startTimeMs;
            startTimeMs = 0L;
        }
        running = false;
        paused = true;
        cancelTimers();
    }

    public void resume() {
        if (done || running) {
            return;
        }
        running = true;
        paused = false;
        startTimeMs = System.currentTimeMillis();
        scheduleTicker();
        scheduleBroadcaster();
    }

    /** Pause and persist the current state. */
    public void stop() {
        // Pausing first adds this session's time to the total and stops both timers, so the saved
        // elapsedMs and cursor stay fixed.
        pause();
        plugin.getProgressStore().save(this);
    }

    // --- Scheduling ---------------------------------------------------------

    private void scheduleTicker() {
        this.ticker = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    private void scheduleBroadcaster() {
        // A value of 0 or less turns status broadcasts off.
        int seconds = plugin.getConfig().getInt("broadcast-interval-seconds", 30);
        if (seconds <= 0) {
            return;
        }
        // This assumes 20 ticks per second, so 30 seconds becomes 600 ticks.
        long ticks = seconds * 20L;
        this.broadcaster = Bukkit.getScheduler().runTaskTimer(plugin, this::broadcastStatus, ticks, ticks);
    }

    private void cancelTimers() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (broadcaster != null) {
            broadcaster.cancel();
            broadcaster = null;
        }
    }

    // --- Core loop ----------------------------------------------------------

    private void tick() {
        // The ticker is cancelled on pause and finish; this guard also covers a tick that was
        // already queued.
        if (paused || done) {
            return;
        }

        // Throttle on server load.
        double minTps = plugin.getConfig().getDouble("min-tps", 17.0);
        // Index 0 is the shortest averaging window the server reports.
        double tps = Bukkit.getServer().getTPS()[0];
        if (tps < minTps) {
            // Rate-limit the stall message (at most once every 10s).
            long now = System.currentTimeMillis();
            // lastStallReportMs starts at 0, so the first throttle message is logged at once.
            if (now - lastStallReportMs > 10_000L) {
                lastStallReportMs = now;
                plugin.getLogger().info("Throttling pre-gen in '" + world.getName() + "' (TPS "
                        + String.format("%.2f", tps) + " < " + minTps + ")");
            }
            // While throttled, no new chunks are submitted, but requests already in flight still
            // complete.
            return;
        }

        int parallel = plugin.getConfig().getInt("parallel-chunks", 8);
        int perTick = plugin.getConfig().getInt("chunks-per-tick", 4);

        // Each tick is capped twice: by chunks-per-tick for this tick, and by parallel-chunks for
        // requests still outstanding.
        for (int submitted = 0; submitted < perTick && inFlight < parallel; submitted++) {
            long packed = nextChunk();
            // Long.MIN_VALUE is the sentinel for an exhausted walk. Later ticks keep landing here
            // until every in-flight request has completed.
            if (packed == Long.MIN_VALUE) {
                // No more chunks to produce.
                if (inFlight == 0) {
                    finish();
                }
                return;
            }
            // The arithmetic shift brings back the signed cx. The int cast keeps only the low 32
            // bits, which hold cz.
            int cx = (int) (packed >> 32);
            int cz = (int) packed;
            submitChunk(cx, cz);
        }
    }

    private void submitChunk(int cx, int cz) {
        inFlight++;
        // nextChunk has just moved the cursor past this chunk.
        long key = ((long) currentRing << 32) | (currentIndex - 1);
        outstanding.add(key);
        world.getChunkAtAsync(cx, cz, true).whenComplete((chunk, throwable) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    inFlight--;
                    outstanding.remove(key);
                    doneAhead.headSet(outstanding.isEmpty() ? Long.MAX_VALUE : outstanding.first()).clear();
                    if (throwable != null) {
                        plugin.getLogger().warning("Failed to generate chunk " + cx + "," + cz
                                + " in '" + world.getName() + "': " + throwable.getMessage());
                        // A failed chunk is not counted in chunksDone, and it is not submitted
                        // again because the cursor has already moved past it (unless a save goes
                        // back to an older outstanding request).
                        return;
                    }
                    chunksDone++;
                    if (!outstanding.headSet(key).isEmpty()) {
                        doneAhead.add(key);
                    }
                    chunksSinceLastSave++;

                    // The unload request keeps freshly generated chunks from piling up in memory.
                    if (plugin.getConfig().getBoolean("unload-after-generate", true)) {
                        world.unloadChunkRequest(cx, cz);
                    }

                    int saveEvery = plugin.getConfig().getInt("save-every", 200);
                    // With save-every at 0 or below, progress is saved after every completed
                    // chunk.
                    if (chunksSinceLastSave >= saveEvery) {
                        chunksSinceLastSave = 0L;
                        plugin.getProgressStore().save(this);
                    }
                }));
    }

    /** Next chunk in the ring-by-ring walk, or Long.MIN_VALUE when exhausted. */
    private long nextChunk() {
        while (currentRing <= radiusChunks) {
            int ringSize = ringSize(currentRing);
            if (currentIndex < ringSize) {
                int[] off = chunkInRing(currentRing, currentIndex);
                // The cursor moves forward when a chunk is submitted, not when it completes.
                currentIndex++;
                int cx = centerChunkX + off[0];
                int cz = centerChunkZ + off[1];
                // cz is masked to 32 bits so that a negative value does not sign-extend over cx in
                // the high half.
                return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
            }
            currentRing++;
            currentIndex = 0;
        }
        return Long.MIN_VALUE;
    }

    /** Number of chunks in Chebyshev ring {@code r}. Ring 0 = 1 chunk. */
    private static int ringSize(int r) {
        return r == 0 ? 1 : 8 * r;
    }

    /** Offset (dx, dz) of the chunk at position {@code i} within ring {@code r}. */
    private static int[] chunkInRing(int r, int i) {
        if (r == 0) {
            return new int[] {0, 0};
        }
        // Each of the four edges is 2r long and starts at its own corner, so every corner appears
        // exactly once and the ring has 8r chunks. For r = 1 the order is (-1,-1), (0,-1), (1,-1),
        // (1,0), (1,1), (0,1), (-1,1), (-1,0).
        int side = 2 * r;
        int edge = i / side;
        int pos = i % side;
        switch (edge) {
            case 0: // top edge, left -> right
                return new int[] {-r + pos, -r};
            case 1: // right edge, top -> bottom
                return new int[] {r, -r + pos};
            case 2: // bottom edge, right -> left
                return new int[] {r - pos, r};
            case 3: // left edge, bottom -> top
                return new int[] {-r, r - pos};
            default:
                return new int[] {0, 0};
        }
    }

    private void finish() {
        // done is set and the session time is added before the save, so the file records the
        // finished state and the final elapsed time.
        done = true;
        running = false;
        if (startTimeMs != 0L) {
            elapsedBeforeStartMs += System.currentTimeMillis() - startTimeMs;
            startTimeMs = 0L;
        }
        cancelTimers();
        plugin.getProgressStore().save(this);
        long seconds = getElapsedMs() / 1000L;
        String msg = "Finished '" + world.getName() + "': " + chunksDone + " chunks in "
                + formatDuration(seconds) + ".";
        plugin.getLogger().info(msg);
        broadcastToOps(ChatColor.GREEN + msg);
    }

    // --- Broadcasting -------------------------------------------------------

    private void broadcastStatus() {
        broadcastToOps(statusLine(ChatColor.AQUA + ""));
    }

    private void broadcastToOps(String msg) {
        String prefixed = "[PreGen] " + msg;
        Bukkit.getConsoleSender().sendMessage(prefixed);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("pregen.use")) {
                player.sendMessage(prefixed);
            }
        }
    }

    /** Multi-line status summary. */
    public String statusLines() {
        StringBuilder sb = new StringBuilder();
        sb.append(ChatColor.GOLD).append("World: ").append(ChatColor.WHITE).append(world.getName()).append('\n');
        sb.append(ChatColor.GOLD).append("Center: ").append(ChatColor.WHITE)
                .append(centerChunkX).append(", ").append(centerChunkZ).append(" (chunks)\n");
        sb.append(ChatColor.GOLD).append("Radius: ").append(ChatColor.WHITE)
                .append(radiusChunks).append(" chunks (").append(radiusChunks * 16).append(" blocks)\n");
        sb.append(ChatColor.GOLD).append("State:  ").append(ChatColor.WHITE)
                .append(stateLabel()).append('\n');
        sb.append(statusLine(""));
        return sb.toString();
    }

    private String statusLine(String prefixColor) {
        long elapsedMs = getElapsedMs();
        double seconds = elapsedMs / 1000.0;
        double rate = seconds > 0 ? chunksDone / seconds : 0.0;
        // remaining is clamped at 0 in case chunksDone is higher than totalChunks.
        long remaining = Math.max(0L, totalChunks - chunksDone);
        // For example, 500 chunks in 100 s gives 5 chunks/s, and 1000 remaining then gives an ETA
        // of 200 s. With no rate yet, the ETA shows as "?".
        long etaSec = rate > 0 ? (long) (remaining / rate) : -1L;
        double pct = totalChunks == 0 ? 100.0 : (chunksDone * 100.0) / totalChunks;
        return prefixColor + String.format("%d / %d chunks (%.2f%%) | %.1f chunks/s | elapsed %s | ETA %s",
                chunksDone, totalChunks, pct, rate,
                formatDuration(elapsedMs / 1000L),
                etaSec < 0 ? "?" : formatDuration(etaSec));
    }

    private String stateLabel() {
        if (done) {
            return ChatColor.GREEN + "DONE";
        }
        if (paused) {
            return ChatColor.YELLOW + "PAUSED";
        }
        if (running) {
            return ChatColor.GREEN + "RUNNING";
        }
        return ChatColor.GRAY + "IDLE";
    }

    private static String formatDuration(long totalSeconds) {
        if (totalSeconds < 0) {
            return "?";
        }
        // For example, 3725 prints as 1h02m05s and 65 prints as 1m05s.
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        if (h > 0) {
            return String.format("%dh%02dm%02ds", h, m, s);
        }
        if (m > 0) {
            return String.format("%dm%02ds", m, s);
        }
        return s + "s";
    }
}
