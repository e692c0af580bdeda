/*
 * Unlike Bukkit, where Server is an interface that the server software implements, this is a class
 * that loads plug-ins from a jar or class folder, holds two fixed worlds, and turns console lines
 * into commands, teleports, clicks and CoreProtect container rows.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.coreprotect.CoreProtect;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server, which is not rebuilt here: it loads plug-in jars, holds two
 * worlds, and takes from its console the lines that stand for what players do (see README.md).
 * Console lines and repeating tasks are handled on one main thread, 20 ticks a second.
 */
public class Server {
	private final File folder;
	private final PrintStream out;
	private final List<World> worlds = List.of(new World("world"), new World("world_nether"));
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager(scheduler);
	private final Map<String, Player> players = new HashMap<>();
	private final CommandSender console;

	/**
	 * Plug-ins get folder/plugins/&lt;name&gt;/ as data folder; what senders are sent goes to out.
	 * The CoreProtect stand-in is registered first.
	 */
	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		console = new CommandSender("console", out, true);
		enable(new CoreProtect(), new PluginDescriptionFile(Map.of("name", "CoreProtect", "version", "stand-in")));
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		for (String jar : args) {
			server.load(new File(jar));
		}
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		long nextTick = System.currentTimeMillis();
		for (boolean running = true; running;) {
			try {
				long wait = nextTick - System.currentTimeMillis();
				if (wait <= 0) {
					server.getScheduler().tick();
					nextTick += 50;
				} else {
					String line = lines.poll(wait, TimeUnit.MILLISECONDS);
					running = line == null || server.run(line);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}

	/**
	 * Loads a plug-in jar, or a folder of classes, by its plugin.yml and enables it.
	 */
	public Plugin load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader());
		PluginDescriptionFile description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile(new Yaml().load(in));
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		enable(plugin, description);
		return plugin;
	}

	private void enable(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
		pluginManager.enablePlugin(plugin);
	}

	/**
	 * Handles one console line; false for stop.
	 */
	public boolean run(String line) {
		String[] words = line.trim().split("\\s+");
		String what = words.length > 1 ? words[1] : "";
		if (words[0].equals("stop")) {
			return false;
		} else if (words[0].equals("op") && words.length == 2) {
			player(words[1]).setOp(true);
		} else if (what.startsWith("/")) {
			dispatch(words[0].equals("console") ? console : player(words[0]), what.substring(1), Arrays.copyOfRange(words, 2, words.length));
		} else if (what.equals("tp") && (words.length == 5 || words.length == 6 && getWorld(words[5]) != null)) {
			player(words[0]).teleport(words.length == 6 ? location(words, getWorld(words[5])) : location(words));
		} else if (what.equals("click") && words.length >= 5) {
			Action action = words.length > 5 && words[5].equals("right") ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK;
			pluginManager.callEvent(new PlayerInteractEvent(player(words[0]), action, new Block(location(words))));
		} else if ((what.equals("take") || what.equals("put")) && words.length == 7) {
			CoreProtect coreProtect = (CoreProtect) pluginManager.getPlugin("CoreProtect");
			coreProtect.getAPI().logContainerTransaction(words[0], new Block(location(words)).getLocation(), words[5], Integer.parseInt(words[6]), what.equals("take"), System.currentTimeMillis() / 1000);
		} else {
			out.println("Unknown line. Lines: <player> /<command> [args], console /<command> [args], op <player>, <player> tp <x> <y> <z> [world], <player> click <x> <y> <z> [right], <player> take|put <x> <y> <z> <item> <amount>, stop");
		}
		return true;
	}

	/**
	 * The block at x y z in the player's world.
	 */
	private Location location(String[] words) {
		return location(words, player(words[0]).getLocation().getWorld());
	}

	private Location location(String[] words, World world) {
		return new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
	}

	private Player player(String name) {
		return players.computeIfAbsent(name, n -> new Player(n, out, new Location(worlds.get(0), 0, 64, 0)));
	}

	/**
	 * The command, its usage and permission come from the plugin.yml that declares it; the usage is
	 * sent when onCommand returns false.
	 */
	private void dispatch(CommandSender sender, String label, String[] args) {
		for (Plugin plugin : pluginManager.getPlugins()) {
			// Only a command's own name is looked up, lower-cased; unlike Bukkit, aliases in
			// plugin.yml are not matched.
			Map<String, Object> command = plugin.getDescription().getCommands().get(label.toLowerCase());
			if (command == null) {
				continue;
			}
			if (!plugin.isEnabled()) {
				sender.sendMessage("Cannot run /" + label + ": " + plugin.getDescription().getName() + " is disabled");
			} else if (!plugin.onCommand(sender, new Command(label.toLowerCase(), (String) command.get("permission")), label, args)) {
				sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
			}
			return;
		}
		sender.sendMessage("Unknown command: /" + label);
	}

	public void stop() {
		for (Plugin plugin : pluginManager.getPlugins()) {
			pluginManager.disablePlugin(plugin);
		}
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public World getWorld(String name) {
		for (World world : worlds) {
			if (world.getName().equals(name)) {
				return world;
			}
		}
		return null;
	}

	public List<World> getWorlds() {
		return worlds;
	}
}
