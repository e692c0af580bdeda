package org.bukkit.command;

/**
 * Stand-in for Bukkit's Command: a command declared in a plug-in's plugin.yml.
 */
public class Command {
	private final String name;
	private final String permission;

	public Command(String name, String permission) {
		this.name = name;
		this.permission = permission;
	}

	public String getName() {
		return name;
	}

	/**
	 * True when the command needs no permission or the sender has it; the caller tells the sender.
	 */
	public boolean testPermission(CommandSender sender) {
		return permission == null || sender.hasPermission(permission);
	}
}
