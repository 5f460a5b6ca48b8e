// Stand-in of the server API: not the server's own code, only what the plug-in calls.
package org.bukkit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: its worlds, scheduler, console and players, moved on by {@link #tick()}. */
public class Server {

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> players = new ArrayList<>();
    private final Deque<Long> tickStarts = new ArrayDeque<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            super.sendMessage(message);
            System.out.println(message.replaceAll("\u00a7.", ""));
        }
    };

    public Server(World... worlds) {
        for (World world : worlds) {
            this.worlds.put(world.getName(), world);
        }
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** The players online: none until one is added to this list. */
    public Collection<Player> getOnlinePlayers() {
        return players;
    }

    /** Ticks per second over the last 20 ticks, 20 at most. */
    public double[] getTPS() {
        if (tickStarts.size() < 2) {
            return new double[] {20.0};
        }
        double seconds = (tickStarts.getLast() - tickStarts.getFirst()) / 1e9;
        return new double[] {Math.min(20.0, (tickStarts.size() - 1) / seconds)};
    }

    /** One server tick: runs the scheduler's due tasks. */
    public void tick() {
        tickStarts.addLast(System.nanoTime());
        if (tickStarts.size() > 20) {
            tickStarts.removeFirst();
        }
        scheduler.tick();
    }
}
