/*
 * Drives the WCWarpStart plug-in end to end: each test builds a Server over a fresh temporary
 * folder, loads the compiled classes from target/classes and feeds it console lines. run returns
 * what senders were sent, and checksIn ticks the scheduler and counts the repeating-check log
 * messages. A java.util.logging handler on the WCWarpStart logger gathers the plug-in's log lines
 * into log, for those counts and for startup messages. Container activity reaches the plug-in
 * through CoreProtect rows: take and put lines record them, or a test writes one directly with an
 * older timestamp. The last tests call Taken, Locations and isWithinWarpStart directly.
 */
package me.mart.wcwarpstart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.coreprotect.CoreProtect;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs, then the rules they rest on, through the plug-in as the stand-in server loads it from
 * target/classes: commands and clicks as console lines, ticks advanced by hand.
 */
class WCWarpStartTest {
	/**
	 * JUnit gives each test a new empty folder, so plug-in files written by one test never reach
	 * another.
	 */
	@TempDir
	File dir;
	/**
	 * Every sender's messages land here, one line each, prefixed with the sender's name in
	 * brackets; run clears it before each batch.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final List<String> log = new ArrayList<>();
	/**
	 * Collects only the message text, so log checks compare plain strings without level or source.
	 */
	private final Handler logHandler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	private Server server;
	private WCWarpStart plugin;
	private World world;

	@BeforeEach
	void start() throws Exception {
		// The handler goes on before load so that messages logged while the plug-in enables, such
		// as the CoreProtect notice, are caught.
		Logger.getLogger("WCWarpStart").addHandler(logHandler);
		server = new Server(dir, new PrintStream(out, true));
		plugin = (WCWarpStart) server.load(new File("target/classes"));
		world = server.getWorlds().get(0);
	}

	@AfterEach
	void stop() {
		// Named loggers are shared across the JVM, so a handler left on would keep feeding this
		// test's list during later tests.
		Logger.getLogger("WCWarpStart").removeHandler(logHandler);
	}

	/**
	 * Runs console lines and returns what the senders were sent.
	 */
	private String run(String... lines) {
		out.reset();
		for (String line : lines) {
			server.run(line);
		}
		return out.toString();
	}

	private long checksIn(int ticks) {
		// Clearing first makes the count cover only these ticks, not checks run at startup or
		// earlier in the test.
		log.clear();
		for (int i = 0; i < ticks; i++) {
			server.getScheduler().tick();
		}
		// The whole message must match exactly; a check logged with any other text is not counted.
		return log.stream().filter("RUNNING Repeating check"::equals).count();
	}

	private String read(String file) throws IOException {
		return Files.readString(new File(dir, "plugins/WCWarpStart/" + file).toPath());
	}

	/**
	 * alice, an op, sets the area spawn (radius 10 at 0 64 0) with the containers chest (limit 5 at
	 * 1 64 1) and barrel (limit 3 at 2 64 2).
	 */
	private void areaAndContainers() {
		// Each /wssetlimloc is followed by a click that places that container on the clicked
		// block.
		run("op alice", "alice /wssetloc spawn 10", "alice /wssetlimloc chest 5", "alice click 1 64 1", "alice /wssetlimloc barrel 3", "alice click 2 64 2");
	}

	@Test
	void enableWritesTheConfigAndLoadsTheLocationFiles() throws Exception {
		// The config written at enable holds only the default check frequency of 60 seconds.
		assertEquals("checkfreq: 60\n", read("config.yml"));
		areaAndContainers();
		// A second server over the same folder shows that the area and container files written
		// above are read back when the plug-in enables again.
		server = new Server(dir, new PrintStream(out, true));
		server.load(new File("target/classes"));
		String list = run("console /wslist");
		assertTrue(list.contains("[console] spawn at 0,64,0 with a radius of 10\n"), list);
		assertTrue(list.contains("[console] chest at 1,64,1 with a limit of 5\n"), list);
	}

	@Test
	void enableWithoutCoreProtectDisablesThePlugin() throws Exception {
		Server bare = new Server(new File(dir, "bare"), new PrintStream(out, true));
		// The bare server has its own folder, and CoreProtect is turned off before the plug-in
		// loads, so the check at enable fails.
		bare.getPluginManager().disablePlugin(bare.getPluginManager().getPlugin("CoreProtect"));
		Plugin closed = bare.load(new File("target/classes"));
		assertTrue(log.contains("CoreProtect not available! Closing this plugin."));
		assertFalse(closed.isEnabled());
	}

	@Test
	void versionComesFromPluginYml() {
		// Only the shape of the version is checked: a digit, then word characters, dots or dashes.
		assertTrue(run("console /wcwarpstart").matches("\\[console\\] WCWarpStart version: \\d[\\w.-]*\n"));
	}

	@Test
	void reloadReadsTheFilesAgainAndLeavesOneCheck() throws Exception {
		Path config = new File(dir, "plugins/WCWarpStart/config.yml").toPath();
		// At 20 ticks a second, checkfreq 1 means one check every 20 ticks, so 40 ticks give 2
		// checks.
		Files.writeString(config, "checkfreq: 1\n");
		Files.writeString(config.resolveSibling("locations/north.yml"), "world: world\nx: 0\ny: 64\nz: -50\nyaw: 0\npitch: 0\nname: north\nradius: 7\n");
		assertEquals("[console] Reloaded the WCWarpStart config\n", run("console /wcwarpstartreload"));
		// Two more reloads still give 2 checks in 40 ticks, so a reload replaces the repeating
		// task instead of adding another.
		run("console /wcwarpstartreload", "console /wcwarpstartreload");
		assertEquals(2, checksIn(40));
		assertTrue(run("console /wslist").contains("[console] north at 0,64,-50 with a radius of 7\n"));
		// Checkfreq 0 stops the periodic check altogether.
		Files.writeString(config, "checkfreq: 0\n");
		run("console /wcwarpstartreload");
		assertEquals(0, checksIn(40));
	}

	@Test
	void setAreaAtThePlayersPosition() throws Exception {
		assertEquals("[console] Only players can use this command\n", run("console /wssetloc spawn 5"));
		// A radius that is not an integer gets an error, then the usage line from plugin.yml.
		assertEquals("[alice] Need a propper Integer for radius\n[alice] /wssetloc <name> <radius>\n", run("op alice", "alice /wssetloc spawn five"));
		assertEquals("[alice] Set location here with radius 10\n", run("alice /wssetloc spawn 10"));
		run("alice tp 100 70 -20.5", "alice /wssetloc a.b 4");
		// The file name comes from the sanitized area name, so a.b is stored as a_b.yml, holding
		// the player's exact coordinates.
		assertTrue(read("locations/a_b.yml").contains("x: 100.0\ny: 70.0\nz: -20.5\n"), read("locations/a_b.yml"));
		// alice, an op, has wcwarpstart.setlimsoverwrite, so a new name may take the file.
		assertEquals("[alice] Set location here with radius 3\n", run("alice /wssetloc a_b 3"));
		assertTrue(read("locations/a_b.yml").contains("name: a_b\nradius: 3\n"));
		assertTrue(read("locations/spawn.yml").contains("y: 64.0\n"));
	}

	@Test
	void setContainerByClickingItInsideAnArea() throws Exception {
		run("op alice", "alice /wssetloc spawn 10", "alice /wssetlimloc chest 5");
		// Point 50,64,0 is 50 blocks from spawn, outside its radius of 10, so the placement is
		// refused.
		assertEquals("[alice] A limited chest needs to be set within a WS area radius. Try again.\n", run("alice click 50 64 0"));
		// A refused click drops the pending container, so a further click says nothing.
		assertEquals("", run("alice click 1 64 1"));
		// The right click does not place the container; only the left click that follows reports
		// success.
		run("alice /wssetlimloc chest 5", "alice click 1 64 1 right");
		assertEquals("[alice] Succefully set a location here!\n", run("alice click 1 64 1"));
		run("alice /wssetlimloc barrel 3", "alice click 2 64 2");
		assertTrue(read("locationlimits/chest.yml").contains("x: 1.0\ny: 64.0\nz: 1.0\n"));
		assertTrue(read("locationlimits/barrel.yml").contains("x: 2.0\ny: 64.0\nz: 2.0\n"));
		run("alice tp 0 64 0 world_nether", "alice /wssetlimloc cellar 5");
		// These are the same coordinates but in world_nether, so they cannot lie in the spawn
		// area, which is in world.
		assertEquals("[alice] A limited chest needs to be set within a WS area radius. Try again.\n", run("alice click 1 64 1"));
	}

	@Test
	void listShowsAreasAndContainers() {
		areaAndContainers();
		run("alice tp 0 64 30", "alice /wssetloc north 4");
		// Both lists come sorted by name: north before spawn, barrel before chest.
		assertEquals("[alice] Listing Warp Start areas:\n[alice] north at 0,64,30 with a radius of 4\n[alice] spawn at 0,64,0 with a radius of 10\n"
				+ "[alice] Monitored Containers:\n[alice] barrel at 2,64,2 with a limit of 3\n[alice] chest at 1,64,1 with a limit of 5\n", run("alice /wslist"));
	}

	@Test
	void takersShowsNetItemsPerPlayerAndContainer() throws Exception {
		areaAndContainers();
		// A container in a world that is not loaded is skipped.
		Files.writeString(new File(dir, "plugins/WCWarpStart/locationlimits/attic.yml").toPath(), "world: gone\nx: 0\ny: 64\nz: 0\nyaw: 0\npitch: 0\nname: attic\nradius: 2\n");
		run("console /wcwarpstartreload");
		// With no CoreProtect rows yet, the report says nobody took anything.
		assertEquals("[alice] Nobody has taken anything in the last 1 hour\n", run("alice /wstakers 1h"));
		run("alice take 1 64 1 diamond 8", "alice put 1 64 1 diamond 2", "alice take 2 64 2 apple 1", "bob take 3 64 3 dirt 4");
		String takers = run("alice /wstakers 1h");
		// alice nets 8 taken minus 2 put back = 6 at the chest and 1 at the barrel, with 8+2+1 =
		// 11 interactions; bob's 4 at 3,64,3 fall outside any watched container.
		for (String line : List.of("alice has taken(positive means taken):", "chest:6 items", "barrel:1 items", "Total interactions:11", "bob has taken", "Unwatched(3,64,3):4 items")) {
			assertTrue(takers.contains("[alice] " + line), takers);
		}
		String all = run("alice /wstakers 1h all");
		// With all, amounts are absolute, so alice's chest shows 8+2 = 10, and no total line
		// appears.
		assertTrue(all.contains("[alice] alice has interacted with:\n") && all.contains("[alice] chest:10 items\n") && !all.contains("Total"), all);
		assertEquals("[alice] Need to send time in correct format\n[alice] /wstakers <time> [all]\n", run("alice /wstakers soon"));
	}

	@Test
	void checkShowsWhoTookMoreThanALimit() {
		assertEquals("[console] Need to set at least one location of warp start first!\n", run("console /wscheck 1h"));
		areaAndContainers();
		run("alice take 1 64 1 diamond 5", "bob take 2 64 2 apple 3");
		// alice took 5 against a limit of 5 and bob 3 against 3: meeting a limit exactly is not a
		// theft.
		assertEquals("[alice] No thefts found\n", run("alice /wscheck 1h"));
		run("bob take 1 64 1 gold 9", "bob take 2 64 2 apple 1");
		String thefts = run("alice /wscheck 1h");
		// bob's chest total is 9 against 5, his barrel total 3+1 = 4 against 3, and his
		// interactions 3+9+1 = 13.
		for (String line : List.of("bob stole: ", "chest(9/5): 4 over", "barrel(4/3): 1 over", "Total interactions:13")) {
			assertTrue(thefts.contains("[alice] " + line + "\n"), thefts);
		}
		assertFalse(thefts.contains("alice stole"), thefts);
		assertEquals("[alice] Need to send time in correct format\n[alice] /wscheck <time>\n", run("alice /wscheck 1hour"));
	}

	@Test
	void periodicCheckReportsTheLastCheckfreqSecondsEveryCheckfreqSeconds() {
		// The first check runs on the very first tick.
		assertEquals(1, checksIn(1));
		areaAndContainers();
		run("bob take 1 64 1 gold 9");
		CoreProtect coreProtect = (CoreProtect) server.getPluginManager().getPlugin("CoreProtect");
		// carol's row is stamped 7200 seconds back, outside the 60-second window that the periodic
		// check reports.
		coreProtect.getAPI().logContainerTransaction("carol", new Location(world, 1, 64, 1), "diamond", 9, true, System.currentTimeMillis() / 1000 - 7200);
		out.reset();
		// With checkfreq 60 at 20 ticks a second, the next check comes 1200 ticks after the first:
		// none in 1199 ticks, then one on the next tick.
		assertEquals(0, checksIn(1199));
		assertEquals(1, checksIn(1));
		assertTrue(out.toString().contains("[console] bob stole: \n") && !out.toString().contains("carol"), out.toString());
	}

	@Test
	void commandsNeedTheirPermission() {
		// bob was never made op, so every command gets the same refusal.
		for (String command : List.of("wcwarpstart", "wcwarpstartreload", "wscheck 1h", "wssetloc a 1", "wstakers 1h", "wssetlimloc a 1", "wslist")) {
			assertEquals("[bob] You do not have permission to use this command!\n", run("bob /" + command));
		}
	}

	@Test
	void customFileIsCopiedOnFirstUseAndReplaced() throws Exception {
		// With the file gone, initCustomFile falls back to the copy bundled in the plug-in.
		Files.delete(new File(dir, "plugins/WCWarpStart/config.yml").toPath());
		String[] bundled = plugin.initCustomFile("config.yml");
		// The bundled config is a comment line followed by checkfreq: 60, unlike the single line
		// written at enable.
		assertTrue(bundled.length == 2 && bundled[0].startsWith("#") && bundled[1].equals("checkfreq: 60"));
		plugin.updateCustomFile("config.yml", List.of("checkfreq: 5"));
		// Later reads return the updated lines, not the bundled ones.
		assertArrayEquals(new String[]{"checkfreq: 5"}, plugin.initCustomFile("config.yml"));
	}

	// The rules the jobs rest on.

	@Test
	void takenSubtractsTheLimitAndCountsAbsoluteInteractions() {
		Taken taken = new Taken();
		Location chest = new Location(world, 1, 64, 1);
		// The limit is subtracted once: 10 - 3 = 7, and the -4 at the chest then leaves 3.
		taken.add("chest", 10, 3);
		taken.add("chest", -4, chest);
		assertEquals(3, taken.getMap().get("chest"));
		assertEquals(-4, taken.getLocTaken().get(chest));
		// Interactions add absolute amounts: 10 + 4 = 14.
		assertEquals(14, taken.getTotalInteractions());
	}

	@Test
	void locationsMatchNamesIgnoringCaseAndRefuseAFileClash() throws Exception {
		Locations locs = new Locations(plugin, "rules");
		Location here = new Location(world, 1, 64, 1);
		locs.setWSLoc("Spawn", here, 5);
		// SPAWN replaces Spawn instead of adding a second area, because names match ignoring case.
		locs.setWSLoc("SPAWN", here, 6);
		assertEquals(6, locs.getWSLoc("spawn").getRadius());
		locs.setWSLoc("a.b", here, 1);
		// a.b and a_b both sanitize to a_b.yml, so the second is refused unless the overwrite flag
		// is true.
		assertThrows(WSLocOverWriteException.class, () -> locs.setWSLoc("a_b", here, 2));
		locs.setWSLoc("a_b", here, 2, true);
		assertEquals(2, locs.getWSLoc("a_b").getRadius());
	}

	@Test
	void locationsRemoveReloadAndFindByExactPosition() throws Exception {
		Locations locs = new Locations(plugin, "rules");
		locs.setWSLoc("chest", new Location(world, 1, 64, 1), 5);
		assertEquals("chest", locs.getWSLoc(new Location(world, 1, 64, 1)).getName());
		assertThrows(WSLocNotFoundException.class, () -> locs.getWSLoc(new Location(world, 1, 64, 2)));
		// A file without a name or world is skipped on reload, leaving only chest.
		Files.writeString(new File(dir, "plugins/WCWarpStart/rules/nameless.yml").toPath(), "radius: 3\n");
		locs.reloadConfig();
		assertEquals(1, locs.getList().size());
		// Removal matches the name ignoring case and also deletes the file.
		locs.removeWSLoc("CHEST");
		assertTrue(locs.isEmpty());
		assertFalse(new File(dir, "plugins/WCWarpStart/rules/chest.yml").exists());
	}

	@Test
	void aPointAtExactlyTheRadiusIsOutsideTheArea() {
		run("op alice", "alice /wssetloc spawn 10");
		// The edge is exclusive: distance 10 equals the radius and counts as outside, while 9 is
		// inside.
		assertFalse(plugin.isWithinWarpStart(new Location(world, 10, 64, 0)));
		assertTrue(plugin.isWithinWarpStart(new Location(world, 9, 64, 0)));
	}

	@Test
	void aRecordOlderThanTheAskedSpanIsLeftOut() {
		areaAndContainers();
		CoreProtect coreProtect = (CoreProtect) server.getPluginManager().getPlugin("CoreProtect");
		// The row is two hours old, so a 1h check leaves it out and a 3h check reports carol.
		coreProtect.getAPI().logContainerTransaction("carol", new Location(world, 1, 64, 1), "diamond", 9, true, System.currentTimeMillis() / 1000 - 7200);
		assertEquals("[alice] No thefts found\n", run("alice /wscheck 1h"));
		assertTrue(run("alice /wscheck 3h").contains("[alice] carol stole: \n"));
	}
}
