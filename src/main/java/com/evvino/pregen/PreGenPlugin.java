/*
 * Keeps one pre-generation task per world name and drives it from the /pregen command. On enable
 * it writes the default config and opens the progress store. It then rebuilds a task for each
 * saved world that is loaded and restores its saved cursor without starting it. Commands look
 * tasks up by the typed world name: start builds a fresh task and replaces any task of that world
 * that is not running, and cancel pauses the task, drops it from the map and clears its stored
 * progress. Returning false from the handler makes the server answer with the command's usage
 * text.
 */
package com.evvino.pregen;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: keeps one {@link PreGenTask} per world, brings back saved runs on
 * enable, stops (and so saves) them on disable, and handles the {@code /pregen} command.
 */
public class PreGenPlugin extends JavaPlugin {

    /**
     * Insertion order is kept, so status lists runs in the order they were restored or started; a
     * finished run stays here until cancel removes it.
     */
    private final Map<String, PreGenTask> tasks = new LinkedHashMap<>();
    private ProgressStore progressStore;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        progressStore = new ProgressStore(this);
        // Saved runs come back idle (or DONE); "pregen resume" goes on from their cursor.
        for (String name : progressStore.getSavedWorlds()) {
            World world = Bukkit.getWorld(name);
            // A saved world that is not loaded is skipped, and its stored progress is left as it
            // is.
            if (world == null) {
                continue;
            }
            ProgressStore.SavedState state = progressStore.load(name);
            PreGenTask task = new PreGenTask(this, world, state.centerChunkX, state.centerChunkZ, state.radiusChunks);
            task.restore(state);
            tasks.put(world.getName(), task);
        }
    }

    @Override
    public void onDisable() {
        for (PreGenTask task : tasks.values()) {
            task.stop();
        }
    }

    public ProgressStore getProgressStore() {
        return progressStore;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            if (tasks.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "No pre-generation runs.");
            }
            for (PreGenTask task : tasks.values()) {
                sender.sendMessage(task.statusLines());
            }
            return true;
        }
        // A bare "pregen", or a subcommand with no world, ends here; false brings up the usage.
        if (args.length < 2) {
            return false;
        }
        String sub = args[0].toLowerCase();
        String name = args[1];
        if (sub.equals("start")) {
            return start(sender, name, args);
        }
        // "status" is listed so that "status <world>" reaches the default branch below; any other
        // word gets the usage.
        if (!sub.matches("pause|resume|stop|cancel|status")) {
            return false;
        }
        PreGenTask task = tasks.get(name);
        if (task == null) {
            sender.sendMessage(ChatColor.RED + (Bukkit.getWorld(name) == null
                    ? "Unknown world: " + name : "No pre-generation run for '" + name + "'."));
            return true;
        }
        String done;
        switch (sub) {
            case "pause":
                task.pause();
                done = "Paused";
                break;
            case "resume":
                task.resume();
                done = "Resumed";
                break;
            case "stop":
                task.stop();
                done = "Stopped and saved";
                break;
            case "cancel":
                // Pauses rather than stops, since stop saves progress and the saved file is
                // deleted just after.
                task.pause();
                tasks.remove(name);
                progressStore.clear(name);
                done = "Cancelled";
                break;
            default:
                sender.sendMessage(task.statusLines());
                return true;
        }
        sender.sendMessage(ChatColor.GREEN + done + " pre-generation of '" + name + "'.");
        return true;
    }

    /** {@code start <world> <radius> [centerX centerZ]}; false when a number is missing or wrong. */
    private boolean start(CommandSender sender, String name, String[] args) {
        World world = Bukkit.getWorld(name);
        if (world == null) {
            sender.sendMessage(ChatColor.RED + "Unknown world: " + name);
            return true;
        }
        PreGenTask existing = tasks.get(world.getName());
        if (existing != null && existing.isRunning()) {
            sender.sendMessage(ChatColor.RED + "Pre-generation of '" + name + "' is running; pause or stop it first.");
            return true;
        }
        // The world check and the running check come first, so a start on a running run reports
        // that it is running rather than showing the usage.
        if (args.length < 3) {
            return false;
        }
        int radius;
        int centerX;
        int centerZ;
        try {
            radius = Integer.parseInt(args[2]);
            // Missing centre coordinates default to chunk 0; with only centerX given, centerZ is
            // 0.
            centerX = args.length > 3 ? Integer.parseInt(args[3]) : 0;
            centerZ = args.length > 4 ? Integer.parseInt(args[4]) : 0;
        } catch (NumberFormatException e) {
            return false;
        }
        PreGenTask task = new PreGenTask(this, world, centerX, centerZ, radius);
        // Replaces any idle, paused or done task of this world, so its cursor is no longer in the
        // map.
        tasks.put(world.getName(), task);
        task.start();
        sender.sendMessage(ChatColor.GREEN + "Started pre-generation of '" + name + "': "
                + task.getTotalChunks() + " chunks around chunk " + centerX + ", " + centerZ + ".");
        return true;
    }
}
