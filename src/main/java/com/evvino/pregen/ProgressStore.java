/*
 * Stores each world's pre-generation progress as its own YAML file in a progress folder inside the
 * plugin's data folder, so a run can be resumed later. save copies a PreGenTask's getters into a
 * fresh YAML document and writes the whole file. load reads the same keys back into a SavedState,
 * which PreGenTask.restore copies into a task before start.
 */
package com.evvino.pregen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists per-world pre-generation progress to YAML files in the plugin's
 * {@code progress} directory, one file per world, so a run can be resumed.
 */
public final class ProgressStore {

    private final PreGenPlugin plugin;
    private final File dir;

    public ProgressStore(PreGenPlugin plugin) {
        this.plugin = plugin;
        this.dir = new File(plugin.getDataFolder(), "progress");
        // If the folder cannot be created, the failure is only logged and the store is still
        // built.
        if (!dir.exists() && !dir.mkdirs()) {
            plugin.getLogger().warning("Could not create progress directory: " + dir.getAbsolutePath());
        }
    }

    /** Persist the current state of a task. */
    public void save(PreGenTask task) {
        File file = file(task.getWorldName());
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("centerChunkX", task.getCenterChunkX());
        cfg.set("centerChunkZ", task.getCenterChunkZ());
        cfg.set("radiusChunks", task.getRadiusChunks());
        // The task reports its oldest outstanding request as the cursor, and leaves chunks
        // generated past it out of chunksDone, so a resume starts again from that request and
        // skips nothing.
        cfg.set("currentRing", task.getCurrentRing());
        cfg.set("currentIndex", task.getCurrentIndex());
        cfg.set("chunksDone", task.getChunksDone());
        cfg.set("elapsedMs", task.getElapsedMs());
        cfg.set("done", task.isDone());
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save progress for '"
                    + task.getWorldName() + "': " + e.getMessage());
        }
    }

    /** Load saved progress for a world, or null if none exists. */
    public SavedState load(String worldName) {
        File file = file(worldName);
        if (!file.exists()) {
            return null;
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        SavedState s = new SavedState();
        // Keys that are missing from the file read as 0 or false, so a file without chunksDone
        // restores a count of 0.
        s.centerChunkX = cfg.getInt("centerChunkX");
        s.centerChunkZ = cfg.getInt("centerChunkZ");
        s.radiusChunks = cfg.getInt("radiusChunks");
        s.currentRing = cfg.getInt("currentRing");
        s.currentIndex = cfg.getInt("currentIndex");
        s.chunksDone = cfg.getLong("chunksDone");
        s.elapsedMs = cfg.getLong("elapsedMs");
        s.done = cfg.getBoolean("done");
        return s;
    }

    /** All worlds that have any saved progress. */
    public List<String> getSavedWorlds() {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>(files.length);
        for (File f : files) {
            String n = f.getName();
            // Drops the four-character ".yml" suffix; these are the sanitized names, so a world
            // "my world" is listed as "my_world".
            names.add(n.substring(0, n.length() - 4));
        }
        return names;
    }

    public void clear(String worldName) {
        File file = file(worldName);
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete progress file: " + file.getAbsolutePath());
        }
    }

    private File file(String worldName) {
        // World names can contain spaces / weird characters; sanitize for a filename.
        String safe = worldName.replaceAll("[^A-Za-z0-9_.-]", "_");
        return new File(dir, safe + ".yml");
    }

    public static final class SavedState {
        public int centerChunkX;
        public int centerChunkZ;
        public int radiusChunks;
        public int currentRing;
        public int currentIndex;
        public long chunksDone;
        public long elapsedMs;
        public boolean done;
    }
}
