package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player: a named sender standing at a location.
 */
public class Player extends CommandSender {
	private Location location;

	public Player(String name, PrintStream out, Location location) {
		super(name, out, false);
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public void teleport(Location location) {
		this.location = location;
	}
}
