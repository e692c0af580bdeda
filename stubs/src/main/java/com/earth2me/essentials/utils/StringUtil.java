package com.earth2me.essentials.utils;

import java.util.Locale;

/**
 * Stand-in for Essentials' StringUtil.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Lower-cased, with every character but a-z, 0-9, _ and - turned into _.
	 */
	public static String sanitizeFileName(String name) {
		return name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_-]", "_");
	}
}
