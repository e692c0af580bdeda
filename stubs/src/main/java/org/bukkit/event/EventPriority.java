package org.bukkit.event;

/**
 * Stand-in for Bukkit's EventPriority: handlers run from LOW to NORMAL.
 */
public enum EventPriority {
	LOW, NORMAL
}
