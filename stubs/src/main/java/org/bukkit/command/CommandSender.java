package org.bukkit.command;

import java.io.PrintStream;

/**
 * Stand-in for Bukkit's CommandSender: the console or a player of the stand-in server. What it is
 * sent is printed as "[name] text" with the colour codes removed. An op has every permission.
 */
public class CommandSender {
	private final String name;
	private final PrintStream out;
	private boolean op;

	public CommandSender(String name, PrintStream out, boolean op) {
		this.name = name;
		this.out = out;
		this.op = op;
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message.replaceAll("\u00a7.", ""));
	}

	public boolean hasPermission(String permission) {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}
}
