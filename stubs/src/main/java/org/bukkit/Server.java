// Stand-in for a Minecraft server, written for this project: it loads the plug-in of plugin.yml and
// takes lines from standard input, typed by Steve when they start with "/", else at the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final PrintStream out;
    private final Map<String, World> worlds = Map.of("world", new World("world"), "world_nether", new World("world_nether"));
    private final Map<String, Map<String, Object>> commands;
    private final Sender console = new Sender("CONSOLE");
    private final Steve steve = new Steve();
    public final JavaPlugin plugin;
    private boolean enabled;

    @SuppressWarnings("unchecked")
    public Server(PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        String name = (String) description.get("name");
        // The plug-in's log lines go to the same output as everything else.
        plugin.init(new File("plugins", name), this, new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
            }
        });
        enabled = true;
        plugin.onEnable();
    }

    // The loaded world with that name, or null.
    public World getWorld(String name) {
        return worlds.get(name);
    }

    // The server manages its one plug-in itself.
    public Server getPluginManager() {
        return this;
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (enabled) {
            enabled = false;
            plugin.onDisable();
        }
    }

    public void type(String line) {
        CommandSender sender = line.startsWith("/") ? steve : console;
        String[] words = line.substring(sender == steve ? 1 : 0).trim().split(" +");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (sender == console && label.equals("tp")) {
            World world = args.length == 4 ? getWorld(args[3]) : steve.location.getWorld();
            try {
                if (world == null || args.length < 3 || args.length > 4) {
                    throw new IllegalArgumentException();
                }
                steve.teleport(new Location(world, Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2])));
            } catch (IllegalArgumentException e) {
                // Also a NumberFormatException, for a coordinate that is not a number.
                console.sendMessage("Uzycie: tp <x> <y> <z> [swiat]");
            }
        } else if (sender == console && (label.equals("op") || label.equals("deop"))) {
            steve.op = label.equals("op");
            console.sendMessage(steve.op ? "Steve jest operatorem" : "Steve nie jest operatorem");
        } else if (!commands.containsKey(label)) {
            sender.sendMessage("Nieznana komenda: " + label);
        } else if (!enabled) {
            sender.sendMessage("Plugin jest wylaczony");
        } else if (!plugin.onCommand(sender, new Command(label), label, args)) {
            sender.sendMessage((String) commands.get(label).get("usage"));
        }
    }

    // Types each line until the input ends, then disables the plug-in.
    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            type(line);
        }
        disablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        new Server(new PrintStream(System.out, true, StandardCharsets.UTF_8)).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    // The console; an operator has every permission, anyone else none.
    private class Sender implements CommandSender {

        private final String name;
        boolean op = true;

        Sender(String name) {
            this.name = name;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        /**
         * Permissions here are all or nothing by op, unlike Bukkit, which resolves each permission
         * through its defaults and attachments.
         */
        public boolean hasPermission(String permission) {
            return op;
        }
    }

    private class Steve extends Sender implements Player {

        Location location = new Location(getWorld("world"), 0, 64, 0);

        Steve() {
            super("Steve");
        }

        public Location getLocation() {
            return location;
        }

        public boolean teleport(Location location) {
            this.location = location;
            out.println("[Steve] teleport: " + location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ());
            return true;
        }

        public void sendTitle(String title, String subtitle) {
            out.println("[Steve] tytul: " + title + " | " + subtitle);
        }
    }
}
