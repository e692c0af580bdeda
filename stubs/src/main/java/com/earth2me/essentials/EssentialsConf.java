package com.earth2me.essentials;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ess3.api.InvalidWorldException;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stand-in for Essentials' EssentialsConf: a YAML file of properties, where a location is stored
 * as its world's name, x, y, z, yaw and pitch.
 */
public class EssentialsConf extends FileConfiguration {
	public EssentialsConf(File file) {
		super(file);
	}

	public void setProperty(String path, Object value) {
		values.put(path, value);
	}

	/**
	 * A null path stores the location at the file's root.
	 */
	public void setProperty(String path, Location loc) {
		Map<String, Object> map = path == null ? values : new LinkedHashMap<>();
		if (path != null) {
			values.put(path, map);
		}
		map.put("world", loc.getWorld().getName());
		map.put("x", loc.getX());
		map.put("y", loc.getY());
		map.put("z", loc.getZ());
		map.put("yaw", loc.getYaw());
		map.put("pitch", loc.getPitch());
	}

	public Location getLocation(String path, Server server) throws InvalidWorldException {
		Map<?, ?> map = path == null ? values : (Map<?, ?>) values.getOrDefault(path, Map.of());
		World world = server.getWorld((String) map.get("world"));
		if (world == null) {
			throw new InvalidWorldException((String) map.get("world"));
		}
		return new Location(world, number(map, "x").doubleValue(), number(map, "y").doubleValue(), number(map, "z").doubleValue(), number(map, "yaw").floatValue(), number(map, "pitch").floatValue());
	}

	private static Number number(Map<?, ?> map, String key) {
		return (Number) map.get(key);
	}

	public void saveWithError() throws IOException {
		save();
	}

	/**
	 * Saves, logging a failure instead of throwing it.
	 */
	public void forceSave() {
		try {
			save();
		} catch (IOException e) {
			Logger.getLogger("Essentials").log(Level.SEVERE, "Could not save " + file, e);
		}
	}

	public File getFile() {
		return file;
	}
}
