package net.coreprotect;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Location;

/**
 * Stand-in for CoreProtect's API over its container log, kept in memory. A row is
 * [time in epoch seconds, player, x, y, z, item type, data, action (0 taken out, 1 put in),
 * rolled back, world id, amount]; the newest row comes first.
 */
public class CoreProtectAPI {
	private static final int CONTAINER_ACTION = 4;
	private final CoreProtect plugin;
	private final List<String[]> rows = new ArrayList<>();

	CoreProtectAPI(CoreProtect plugin) {
		this.plugin = plugin;
	}

	public boolean isEnabled() {
		return plugin.isEnabled();
	}

	public int APIVersion() {
		return 9;
	}

	/**
	 * Records that a player took items out of, or put them into, the container at the block.
	 */
	public void logContainerTransaction(String player, Location block, String item, int amount, boolean taken, long epochSeconds) {
		rows.add(0, new String[]{String.valueOf(epochSeconds), player, String.valueOf(block.getBlockX()), String.valueOf(block.getBlockY()), String.valueOf(block.getBlockZ()),
			item, "0", taken ? "0" : "1", "0", String.valueOf(Functions.getWorldId(block.getWorld().getName())), String.valueOf(amount)});
	}

	/**
	 * The container rows of the last time seconds whose block lies within radius of the centre, in
	 * its world. Null lists and -1 filter nothing; blocks are item types.
	 */
	public List<String[]> performPartialLookup(int time, List<String> restrictUsers, List<String> excludeUsers, List<Object> restrictBlocks, List<Object> excludeBlocks,
			List<Integer> actionList, int radius, Location radiusLocation, int limitOffset, int limitCount) {
		long since = System.currentTimeMillis() / 1000 - time;
		Stream<String[]> found = rows.stream().filter(row -> Long.parseLong(row[0]) >= since
				&& (actionList == null || actionList.contains(CONTAINER_ACTION))
				&& (restrictUsers == null || restrictUsers.contains(row[1]))
				&& (excludeUsers == null || !excludeUsers.contains(row[1]))
				&& (restrictBlocks == null || restrictBlocks.contains(row[5]))
				&& (excludeBlocks == null || !excludeBlocks.contains(row[5]))
				&& (radius < 0 || radiusLocation == null || withinRadius(row, radius, radiusLocation)));
		if (limitOffset > 0) {
			found = found.skip(limitOffset);
		}
		if (limitCount > 0) {
			found = found.limit(limitCount);
		}
		return found.collect(Collectors.toList());
	}

	private static boolean withinRadius(String[] row, int radius, Location centre) {
		Location block = new Location(centre.getWorld(), Double.parseDouble(row[2]), Double.parseDouble(row[3]), Double.parseDouble(row[4]));
		return Functions.getWorldName(Integer.parseInt(row[9])).equals(centre.getWorld().getName()) && block.distance(centre) <= radius;
	}
}
