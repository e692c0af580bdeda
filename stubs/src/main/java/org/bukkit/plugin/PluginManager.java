/*
 * Keeps the plug-in list and a handler list sorted by priority, and passes an event to each
 * handler whose parameter type accepts it.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for Bukkit's PluginManager: the server's plug-ins and their event handlers.
 */
public class PluginManager {
	private final List<Plugin> plugins = new ArrayList<>();
	private final List<Handler> handlers = new ArrayList<>();
	private final BukkitScheduler scheduler;

	private record Handler(Plugin plugin, Listener listener, Method method) {
	}

	public PluginManager(BukkitScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public Plugin getPlugin(String name) {
		for (Plugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	public void enablePlugin(Plugin plugin) {
		if (!plugins.contains(plugin)) {
			plugins.add(plugin);
		}
		plugin.setEnabled(true);
	}

	/**
	 * Runs onDisable, then drops the plug-in's listeners and tasks.
	 */
	public void disablePlugin(Plugin plugin) {
		plugin.setEnabled(false);
		handlers.removeIf(handler -> handler.plugin() == plugin);
		scheduler.cancelTasks(plugin);
	}

	/**
	 * The handlers are the listener's methods marked @EventHandler, whatever their access.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getDeclaredMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				method.setAccessible(true);
				handlers.add(new Handler(plugin, listener, method));
			}
		}
		handlers.sort(Comparator.comparing(handler -> handler.method().getAnnotation(EventHandler.class).priority()));
	}

	public void callEvent(Object event) {
		for (Handler handler : new ArrayList<>(handlers)) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (InvocationTargetException e) {
					// Stops at the first failing handler, unlike Bukkit, which logs the error and
					// goes on to the remaining handlers.
					throw new IllegalStateException("Could not pass the event to " + handler.plugin().getDescription().getName(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
