/*
 * Keeps named warp-start locations, each in its own YAML file under a plugin data subfolder, and
 * indexes them in memory by name without regard to case. The constructor creates the folder and
 * calls reloadConfig, which rebuilds the map from the folder's files. setWSLoc and removeWSLoc
 * change both the map and the files. getList and getWSLoc wrap the stored configs in WSLoc views,
 * and save writes every loaded config back to disk.
 */
package me.mart.wcwarpstart;

import com.earth2me.essentials.EssentialsConf;
import com.earth2me.essentials.api.InvalidWorldException;
import com.earth2me.essentials.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;

public class Locations {
	private WCWarpStart WS;
	/**
	 * Keys are wrapped in StringIgnoreCase, so "Spawn" and "spawn" refer to the same entry.
	 */
	private final Map<StringIgnoreCase, EssentialsConf> wsPoints = new HashMap<StringIgnoreCase, EssentialsConf>();
	private final File locFolder;

	public Locations(WCWarpStart plugin, String name) {
		WS = plugin;
		locFolder = new File(WS.getDataFolder(), name);
		if (!locFolder.exists()) {
			locFolder.mkdirs();
		}
		reloadConfig();
	}

	public boolean isEmpty() {
		return wsPoints.isEmpty();
	}
	
	/**
	 * Names are sorted by String's natural order, which is case-sensitive ("B" before "a").
	 * Entries that fail to load are logged and left out, so the list can be shorter than the map.
	 */
	public List<WSLoc> getList() {
		Set<StringIgnoreCase> keysIC = wsPoints.keySet();
		Set<String> keys = new HashSet<String>(); 
		for (StringIgnoreCase key : keysIC) {
			keys.add(key.getString());
		}
		List<String> sortedKeys = asSortedList(keys);
		List<WSLoc> wslocs = new ArrayList<WSLoc>();
		for (String name : sortedKeys) {
			try {
				wslocs.add(getWSLoc(name));
			} catch (WSLocNotFoundException | InvalidWorldException e) {
				e.printStackTrace();
				WS.getLgr().severe("Could not load existing WarpStart locaction ("+ name+ ")");
			}
		}
		return wslocs;
	}

	public WSLoc getWSLoc(String wsloc) throws WSLocNotFoundException, InvalidWorldException {
		EssentialsConf conf = wsPoints.get(new StringIgnoreCase(wsloc));
		if (conf == null) {
			throw new WSLocNotFoundException();
		}
		WSLoc loc = new WSLoc(conf, WS.getServer());
		// A location whose world is not loaded fails to load, so getList skips it.
		if (loc.getLocation() == null) {
			throw new InvalidWorldException(conf.getString("world"));
		}
		return loc;
	}

	/**
	 * Searches linearly through getList and matches with Location.equals, so the stored location
	 * must match exactly.
	 */
	public WSLoc getWSLoc(Location oloc) throws WSLocNotFoundException, InvalidWorldException {
		for (WSLoc wsloc : getList()) {
			if (wsloc.getLocation().equals(oloc)) {
				return wsloc;
			}
		}
		throw new WSLocNotFoundException();
	}

	public void setWSLoc(String name, Location loc, long radius) throws WSLocOverWriteException, IOException {
		setWSLoc(name, loc, radius, false);
	}
	/**
	 * An existing map entry is always reused and overwritten. The overwrite flag only matters when
	 * no entry exists but a file with the sanitized name does, for example when two names sanitize
	 * to the same filename.
	 */
	public void setWSLoc(String name, Location loc, long radius, boolean overwrite) throws WSLocOverWriteException, IOException {
		String filename = StringUtil.sanitizeFileName(name);
		EssentialsConf conf = wsPoints.get(new StringIgnoreCase(name));

		if (conf == null) {
			File confFile = new File(locFolder, filename + ".yml");
			if (confFile.exists() && !overwrite) {
				throw new WSLocOverWriteException("Similar WarpStart location exists");
			}
			conf = new EssentialsConf(confFile);
			wsPoints.put(new StringIgnoreCase(name), conf);
		}
		if (loc == null) {
			// A null location falls back to the origin of the server's first world.
			loc = new Location(WS.getServer().getWorlds().get(0), 0, 0, 0);
		}
		// A null path stores the location's fields at the root of the file.
		conf.setProperty(null, loc);
		conf.setProperty("name",name);
		conf.setProperty("radius",radius);
		try {
			conf.saveWithError();
		} catch (IOException ex) {
			// The original I/O error is replaced by one carrying only a message key, so its cause
			// is lost.
			throw new IOException("invalidWSLocName");
		}
	}

	public void removeWSLoc(String name) throws Exception {
		EssentialsConf conf = wsPoints.get(new StringIgnoreCase(name));
		if (conf == null) {
			throw new WSLocNotFoundException();
		}
		// The file is deleted first. The map entry is removed only after the delete succeeds, so a
		// failed delete leaves the entry in place.
		if (!conf.getFile().delete()) {
			throw new Exception("WSLocDeleteError");
		}

		wsPoints.remove(new StringIgnoreCase(name));
	}

	/**
	 * Map key that compares names case-insensitively. hashCode lower-cases the text so that keys
	 * equal under equalsIgnoreCase fall into the same bucket.
	 */
	private static class StringIgnoreCase {

		private final String string;

		public StringIgnoreCase(String string) {
			this.string = string;
		}

		@Override
		public int hashCode() {
			return getString().toLowerCase(Locale.ENGLISH).hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof StringIgnoreCase) {
				return getString()
						.equalsIgnoreCase(((StringIgnoreCase) o).getString());
			}
			return false;
		}

		public String getString() {
			return string;
		}
	}
	
	/**
	 * Holds the live config rather than a copy, so each getter reads its current value.
	 * setLocation changes the config only in memory until it is saved.
	 */
	public static class WSLoc {
		private EssentialsConf conf;
		private Server server;

		public WSLoc(EssentialsConf econf, Server eserver) {
			conf = econf;
			server = eserver;
		}

		public String getName() {
			return conf.getString("name");
		}

		public Location getLocation() {
			try {
				// Returns null when the stored world is not loaded; getWSLoc relies on this.
				return conf.getLocation(null, server);
			} catch (net.ess3.api.InvalidWorldException e) {
				return null;
			}
		}

		public long getRadius() {
			return conf.getLong("radius");
		}

		public void setLocation(Location loc) {
			conf.setProperty(null, loc);
		}
	}

	/**
	 * Clears the map and loads every .yml file in the folder. Files that have no "name" key, or
	 * that fail to load, are skipped, the latter with a warning.
	 */
	public final void reloadConfig() {
		wsPoints.clear();
		File[] listOfFiles = locFolder.listFiles();
		if (listOfFiles.length >= 1) {
			for (int i = 0; i < listOfFiles.length; i++) {
				String filename = listOfFiles[i].getName();
				if (listOfFiles[i].isFile() && filename.endsWith(".yml")) {
					try {
						final EssentialsConf conf = new EssentialsConf(listOfFiles[i]);
						conf.load();
						final String name = conf.getString("name");
						if (name != null) {
							wsPoints.put(new StringIgnoreCase(name), conf);
						}
					} catch (Exception ex) {
						WS.getLgr().warning("Error loading Warp Start Location file: " + filename);
					}
				}
			}
		}

	}

	public void save() {

		for (StringIgnoreCase key : wsPoints.keySet()) {
			final EssentialsConf conf = wsPoints.get(key);
			conf.forceSave();
		}
	}

	/**
	 * Sorts a copy, so the input collection is left unchanged.
	 */
	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<>(c);
		Collections.sort(list);
		return list;
	}
}
