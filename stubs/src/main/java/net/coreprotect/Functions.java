package net.coreprotect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CoreProtect's world ids: the log rows carry a world's id, counted from 1.
 */
public final class Functions {
	private static final List<String> WORLDS = new ArrayList<>();

	private Functions() {
	}

	public static String getWorldName(int id) {
		return WORLDS.get(id - 1);
	}

	public static int getWorldId(String name) {
		if (!WORLDS.contains(name)) {
			WORLDS.add(name);
		}
		return WORLDS.indexOf(name) + 1;
	}
}
