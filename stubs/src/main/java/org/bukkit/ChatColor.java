package org.bukkit;

/**
 * Stand-in for Bukkit's chat colours: each prints as the colour code that prefixes chat text.
 */
public enum ChatColor {
	DARK_BLUE('1'), DARK_GRAY('8'), GRAY('7'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), DARK_RED('4');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
