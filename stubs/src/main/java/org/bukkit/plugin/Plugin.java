package org.bukkit.plugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Plugin: what the stand-in server needs of a loaded plug-in.
 */
public interface Plugin {
	PluginDescriptionFile getDescription();

	boolean isEnabled();

	/**
	 * Runs onEnable or onDisable when the state changes.
	 */
	void setEnabled(boolean enabled);

	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
