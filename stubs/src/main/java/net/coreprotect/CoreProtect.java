package net.coreprotect;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the CoreProtect plug-in: the stand-in server registers it as "CoreProtect".
 */
public class CoreProtect extends JavaPlugin {
	private final CoreProtectAPI api = new CoreProtectAPI(this);

	public CoreProtectAPI getAPI() {
		return api;
	}
}
