/*
 * Accumulates signed totals per item and, optionally, per location, plus a running interaction
 * count. Every add overload delegates to the four-argument version.
 */
package me.mart.wcwarpstart;

import java.util.HashMap;

import org.bukkit.Location;

/**
 * Tracks the amounts taken per item and per location.
 */
public class Taken {
	private HashMap<String, Integer> map = new HashMap<String, Integer>();
	private long interactions = 0;
	/**
	 * Per-location totals, filled only when add receives a non-null location.
	 */
	private HashMap<Location, Integer> lmap = new HashMap<Location, Integer>();

	/**
	 * Add taken | negative values allowed
	 */
	public void add(String item, int amount) {
		add(item,amount,null,0);
	}

	public void add(String item, int amount, Location loc) {
		add(item,amount,loc,0);
	}

	public void add(String item, int amount, int limit) {
		// Records the amount minus the limit. For example, add("x", 5, 2) adds 3 to "x" and raises
		// interactions by 3 + 2 = 5.
		add(item,amount - limit,null,limit);
	}
	
	public void add(String item, int amount, Location loc, int limit) {
		if (map.containsKey(item)) {
			map.put(item, map.get(item) + amount);
		} else {
			map.put(item, amount);
		}
		if (loc != null) {
			int takenhere = 0;
			if (lmap.containsKey(loc)) {
				takenhere = lmap.get(loc);
			}
			takenhere += amount;
			lmap.put(loc, takenhere);
		}
		// Adds absolute values, so negative amounts still increase the count.
		interactions += Math.abs(amount) + Math.abs(limit);
	}

	/**
	 * returns map HashMap<String, Integer>
	 */
	public HashMap<String, Integer> getMap() {
		// Returns the live map, so changes made by the caller alter the totals.
		return map;
	}

	public HashMap<Location, Integer> getLocTaken() {
		return lmap;
	}

	/**
	 * returns interactions (long);
	 */
	public long getTotalInteractions() {
		return interactions;
	}

}
