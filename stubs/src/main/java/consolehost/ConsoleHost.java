// Stand-in of the server: a console host that loads one plug-in the way the server does.
package consolehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Usage: {@code ConsoleHost <plugin jar or class folder> [world ...]}. Enables the plug-in with
 * its data folder at plugins/&lt;name&gt;/, ticks 20 times a second and hands console lines to its
 * commands; {@code stop} or the end of input disables it.
 */
public final class ConsoleHost {

    public final JavaPlugin plugin;
    private final Map<String, Map<String, Object>> commands;

    /** Makes this the running server, then loads and enables the plug-in under root. */
    @SuppressWarnings("unchecked")
    public ConsoleHost(Server server, File jar, File root) throws Exception {
        Bukkit.setServer(server);
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                ConsoleHost.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.initialize(name, new File(root, "plugins/" + name));
        plugin.onEnable();
    }

    /** Runs one console line: a command of plugin.yml, or "Unknown command". */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Map<String, Object> command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else if (!plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
        }
    }

    public static void main(String[] args) throws Exception {
        String[] names = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"world"};
        Server server = new Server(Arrays.stream(names).map(World::new).toArray(World[]::new));
        ConsoleHost host = new ConsoleHost(server, new File(args[0]), new File("."));
        AtomicBoolean running = new AtomicBoolean(true);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
                    String command = line;
                    if (!command.isBlank()) {
                        server.getScheduler().runTask(null, () -> host.dispatch(server.getConsoleSender(), command));
                    }
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
            server.getScheduler().runTask(null, () -> running.set(false));
        });
        reader.setDaemon(true);
        reader.start();
        while (running.get()) {
            long start = System.nanoTime();
            server.tick();
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - start) / 1_000_000L));
        }
        host.plugin.onDisable();
        System.exit(0);
    }
}
