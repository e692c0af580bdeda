/*
 * Bukkit plugin that watches containers near defined warp start areas for item theft, using
 * CoreProtect container logs. Two Locations stores are loaded from data files: warp start areas
 * (name, centre, radius) and monitored containers whose radius field holds an item limit. Commands
 * and a repeating task query CoreProtect around each area, net the amounts per player and
 * location, and report players who went past a container's limit. Setting a container limit takes
 * two steps: a command creates the named entry with no location and marks the player, then
 * setLocationPlusLimit attaches the clicked spot and saves.
 */
package me.mart.wcwarpstart;

import com.earth2me.essentials.api.InvalidWorldException;
import com.earth2me.essentials.utils.DateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;
import net.coreprotect.Functions;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class WCWarpStart extends JavaPlugin {
	private final Logger LOGGER = Logger.getLogger("WCWarpStart");
	/**
	 * Seconds between automatic theft checks, read from the config key checkfreq; zero or less
	 * turns the repeating check off.
	 */
	private long checkfreq;
	/**
	 * Monitored containers; each entry's radius value is used as the item limit, not as a
	 * distance.
	 */
	private Locations locLimits;
	/**
	 * Set in onEnable; every lookup depends on it, so the plugin disables itself when it is null.
	 */
	private CoreProtectAPI cpapi;

	@Override
	public void onEnable(){
		if (!reload()){
			getServer().getPluginManager().disablePlugin(this);
		}
		getServer().getPluginManager().registerEvents(new ClickListener(this), this);
		cpapi = getCoreProtect();
		if (cpapi == null){
			LOGGER.severe("CoreProtect not available! Closing this plugin.");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}
	}
	@Override
	public void onDisable(){
	}


	/**
	 * The config must load before start_repeater because the repeater reads checkfreq.
	 */
	private boolean reload(){
		loadConfig();
		loadLocations();
		loadLocLimits();
		start_repeater();
		return true;
	}

	private Locations locs;
	/**
	 * Players who ran the limit command and still have to pick the container, mapped to the name
	 * of their pending limit entry.
	 */
	private HashMap<Player,String> settingLocation = new HashMap<>();
	private void loadLocLimits() {
		locLimits = new Locations(this,"locationlimits");
	}

	private void loadLocations() {
		locs = new Locations(this,"locations");
	}

	private void loadConfig() {
		reloadConfig();
		// Copying defaults and then saving writes any missing default keys back to the config
		// file.
		getConfig().options().copyDefaults(true);
		checkfreq = getConfig().getLong("checkfreq");
		this.saveConfig();
	}
	private void saveLocation(CommandSender sender, String name, Location loc, int radius) throws WSLocOverWriteException, IOException {
		locs.setWSLoc(name,loc,radius,sender.hasPermission("wcwarpstart.setlimsoverwrite"));
		LOGGER.info("Set the warp start location name \""+name+"\" to "+loc.toString());
		locs.save();
	}
	private void start_repeater() {
		// Cancelling this plugin's tasks first keeps a reload from stacking a second repeating
		// check.
		getServer().getScheduler().cancelTasks(this);
		if (checkfreq >0){
			// The period is checkfreq times 20 ticks, so 60 seconds gives 1200 ticks; each run
			// looks back checkfreq+10 seconds ("70s"), so consecutive windows overlap by ten
			// seconds and leave no gap.
			getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {


				@Override
				public void run() {
					LOGGER.log(Level.INFO,"RUNNING Repeating check");
					check4theft(getServer().getConsoleSender(), new String[]{(checkfreq+10)+"s"});
				}
			}, 0L, checkfreq *20L);
		}

	}

	/**
	 * Parses a time span, gathers thefts for it and prints each thief's overage per container;
	 * returning false makes the server show the command usage.
	 */
	private boolean check4theft(CommandSender sender, String[] args) {
		if (args.length < 1){
			return false;
		}
		if (locs.isEmpty()){
			sender.sendMessage(ChatColor.RED+"Need to set at least one location of warp start first!");
			return true;
		}
		long time;
		try {
			// With future set to false the parsed span is subtracted from now, giving a past
			// timestamp that getTakers turns back into seconds.
			time = DateUtil.parseDateDiff(args[0],false);
		} catch (Exception e1){
			sender.sendMessage(ChatColor.RED+"Need to send time in correct format");
			return false;
		}
		HashMap<String,Taken> thefts = checkThefts(time);

		if (!thefts.isEmpty()){
			for (Map.Entry<String, Taken> theft: thefts.entrySet()){
				sender.sendMessage(ChatColor.DARK_RED+theft.getKey()+ChatColor.RED+" stole: ");
				for (Map.Entry<String, Integer> ti: theft.getValue().getMap().entrySet()){
					int limit;
					try {
						// Limit entries keep their limit in the radius field.
						limit = (int) locLimits.getWSLoc(ti.getKey()).getRadius();
					} catch (WSLocNotFoundException | InvalidWorldException e){
						LOGGER.severe("Not able to find the WarpStart Limit Location when should be able to");
						return true;
					}
					// The map value is treated as the amount over the limit, so the total is
					// rebuilt as limit plus over; with limit 10 and over 4 the line reads 14/10, 4
					// over.
					int over = ti.getValue();
					int took = limit+over;
					sender.sendMessage(ChatColor.BLUE+ti.getKey()+ChatColor.AQUA+"("+ChatColor.RED+took+ChatColor.AQUA+"/"+ChatColor.GREEN+limit+ChatColor.AQUA+")"+ChatColor.BLUE+": "+ChatColor.RED+over+ChatColor.BLUE+" over");
				}
				sender.sendMessage(ChatColor.AQUA+"Total interactions:"+ChatColor.DARK_RED+theft.getValue().getTotalInteractions());
			}
			return true;
		}
		sender.sendMessage(ChatColor.GREEN+"No thefts found");
		return true;
	}
	private HashMap<String,Taken> getTakers(long time){
		return getTakers(time,false);
	}
	/**
	 * Queries CoreProtect once per warp start area, within that area's radius around its centre
	 * and back to the given timestamp, and folds every returned row into one Taken per player.
	 */
	private HashMap<String,Taken> getTakers(long time,boolean interactions){
		HashMap<String,Taken> takers = new HashMap<>();
		List<Integer> actions = new ArrayList<>();
		actions.add(4);
		for (Locations.WSLoc loc: locs.getList()){
			// The first argument is the look-back in seconds: a timestamp one hour in the past
			// gives 3600.
			List<String[]> lookup = cpapi.performPartialLookup((int) ((System.currentTimeMillis() - time)/1000), null, null, null, null, actions, (int) loc.getRadius(), loc.getLocation(), -1, -1);
			if (lookup != null) {
				for (String[] value : lookup) {
					String dplayer = value[1];
					Taken taken;
					if (takers.containsKey(dplayer)) {
						taken = takers.get(dplayer);
					} else {
						taken = new Taken();
					}
					String dtype = value[5];//Actual data of type of item || block added/removed
					int daction = Integer.parseInt(value[7]);
					int amount = Integer.parseInt(value[10]);//amount of items(if applicable)
					int x = Integer.parseInt(value[2]);
					int y = Integer.parseInt(value[3]);
					int z = Integer.parseInt(value[4]);
					int wid = Integer.parseInt(value[9]);
					String world = Functions.getWorldName(wid);
					// The row's world id becomes a name and then a loaded world, so the block
					// turns into a Location that can be compared with stored limit locations.
					Location cloc = new Location(getServer().getWorld(world),x,y,z);
					// removals count negative unless all interactions are requested
					int mult = -1;
					// Without interactions, action 0 counts +amount and any other action −amount,
					// so 5 with action 0 and 2 with another action at one block net 3; with
					// interactions every row counts +amount.
					if (interactions){
						mult =1;
					}else if (daction == 0){
						mult = 1;
					}
					taken.add(dtype,mult*amount,cloc);
					// Putting back matters only for a new player's Taken; an existing one was
					// already changed in place.
					takers.put(dplayer,taken);
				}
			}
		}
		return takers;
	}
	/**
	 * For each player, compares the net amount at every monitored container with its limit and
	 * keeps only amounts strictly above it, so a net equal to the limit is not a theft. Players
	 * with no over-limit container are left out.
	 */
	private HashMap<String,Taken> getLocationThefts(HashMap<String,Taken> takers){
		HashMap<String,Taken> thefts = new HashMap<>();
		for (Map.Entry<String,Taken> entry: takers.entrySet()){
			String taker = entry.getKey();
			Taken taken = entry.getValue();
			Taken takertook;
			if (thefts.containsKey(taker)){
				takertook = thefts.get(taker);
			}else{
				takertook = new Taken();
			}
			for (Locations.WSLoc wsloc: locLimits.getList()){
				for (Location cloc: taken.getLocTaken().keySet()){
					// Exact Location equality, so only the container's own block matches.
					if (wsloc.getLocation().equals(cloc)){
						int takenhere = taken.getLocTaken().get(cloc);
						int limit = (int) wsloc.getRadius();
						if (takenhere > limit){ 
							takertook.add(wsloc.getName(),takenhere,limit);
						}
					}
				}
			}
			if (takertook.getTotalInteractions()>0)
				thefts.put(taker,takertook);
		}
		return thefts;
	}
	private HashMap<String,Taken> checkThefts(long time){
		HashMap<String,Taken> takers = getTakers(time);
		HashMap<String,Taken> thefts = new HashMap<>();
		thefts.putAll(getLocationThefts(takers));
		return thefts;
	}

	/**
	 * Stores the player's current position as a named warp start area with the given radius. The
	 * overwrite permission is passed to the store, and a WSLocOverWriteException is reported as a
	 * name that already exists.
	 */
	private boolean setLocation(CommandSender sender, String[] args) {
		if (args.length < 2){
			return false;
		}
		if (!(sender instanceof Player)){
			sender.sendMessage(ChatColor.RED+"Only players can use this command");
			return true;
		}
		String name = args[0];
		Location wsloc = ((Player) sender).getLocation();
		int wsradius;

		try {
			wsradius = Integer.parseInt(args[1]);
		}catch (NumberFormatException e){
			sender.sendMessage(ChatColor.RED+"Need a propper Integer for radius");
			return false;
		}
		try {
			saveLocation(sender,name,wsloc,wsradius);
			sender.sendMessage(ChatColor.GREEN+"Set location here with radius "+ChatColor.AQUA+String.valueOf(wsradius));

		}catch (WSLocOverWriteException e){
			sender.sendMessage(ChatColor.RED+"A location named "+ChatColor.DARK_RED+name+ChatColor.RED+" already exists.");
		} catch (IOException e) {
			sender.sendMessage("Problem setting a warp");
			LOGGER.warning("Problem saving a new warp named: "+name);
		}
		return true;
	}

	/**
	 * Lists each player's net amounts per location in the span, or, with a second argument of all,
	 * their total amounts.
	 */
	private boolean seeTakers(CommandSender sender, String[] args) {
		if (args.length < 1){
			return false;
		}
		long time;
		try {
			time = DateUtil.parseDateDiff(args[0],false);
		} catch (Exception e1){
			sender.sendMessage(ChatColor.RED+"Need to send time in correct format");
			return false;
		}
		// Any second argument other than all is ignored.
		boolean all = (args.length>1)&& args[1].equalsIgnoreCase("all");
		HashMap<String,Taken> takers = getTakers(time,all);
		if (!takers.isEmpty()){
			for (Map.Entry<String, Taken> te: takers.entrySet()){
				sender.sendMessage(ChatColor.RED+te.getKey()+ChatColor.BLUE+" has "+((all)?"interacted with":"taken")+((all)?"":ChatColor.GRAY+"(positive means taken)")+ChatColor.BLUE+":");
				for (Map.Entry<Location, Integer> le: te.getValue().getLocTaken().entrySet()){
					Location tl = le.getKey();
					String msg = ""+ChatColor.BLUE;
					// Locations that match no monitored container are shown by block coordinates;
					// matched ones by the container's name.
					if (!isWatchedLocation(tl)){
						msg+="Unwatched("+tl.getBlockX()+","+tl.getBlockY()+","+tl.getBlockZ()+")";
					}else{
						try {
							msg+=locLimits.getWSLoc(tl).getName();
						} catch (WSLocNotFoundException | InvalidWorldException e) {
							e.printStackTrace();
							LOGGER.severe("Unable to find Warp Start Location from location");
							return false;
						}
					}

					msg +=ChatColor.DARK_BLUE+":";
					msg +=ChatColor.AQUA+""+(le.getValue())+ChatColor.BLUE+" items";
					sender.sendMessage(msg);
				}
				if (!all) 
					sender.sendMessage(ChatColor.AQUA+"Total interactions:"+ChatColor.DARK_RED+te.getValue().getTotalInteractions());
			}
			return true;
		}

		sender.sendMessage(ChatColor.GREEN+"Nobody has taken anything in the last "+ChatColor.AQUA+DateUtil.formatDateDiff(time));
		return true;
	}
	/**
	 * Dispatches on the command's registered name, ignoring case; an unknown name returns false so
	 * the usage text is shown.
	 */
	private boolean canCommand(CommandSender sender, Command command, String label, String[]args){
		String cmdname = command.getName();
		if (cmdname.equalsIgnoreCase("wcwarpstart")){// Version
			sender.sendMessage(ChatColor.AQUA+"WCWarpStart version: "+this.getDescription().getVersion());
			return true;
		}else if (cmdname.equalsIgnoreCase("wcwarpstartreload")){
			if (reload()){
				sender.sendMessage(ChatColor.DARK_GRAY+"Reloaded the WCWarpStart config");
				LOGGER.info("Reloaded the config");
			} else {
				sender.sendMessage(ChatColor.RED+"Problem reloading WCWarpStarTConfig");
				LOGGER.warning("Problem reloading config!");
			}
			return true;
		}else if (cmdname.equalsIgnoreCase("wscheck")){
			return check4theft(sender,args);
		}else if (cmdname.equalsIgnoreCase("wssetloc")){
			return setLocation(sender,args);
		}else if (cmdname.equalsIgnoreCase("wstakers")){
			return seeTakers(sender,args);
		}else if(cmdname.equalsIgnoreCase("wssetlimloc")){
			return setLocationLimit(sender, args);
		}else if (cmdname.equalsIgnoreCase("wslist")){
			return listWarpStart(sender,args);
		}

		return false;
	}
	private boolean listWarpStart(CommandSender sender, String[] args) {
		sender.sendMessage(ChatColor.BLUE+"Listing Warp Start areas:");
		for (Locations.WSLoc wsloc: locs.getList()){
			int x = wsloc.getLocation().getBlockX();
			int y = wsloc.getLocation().getBlockY();
			int z = wsloc.getLocation().getBlockZ();
			sender.sendMessage(ChatColor.AQUA+wsloc.getName()+ChatColor.BLUE+" at "+ChatColor.GRAY+x+","+y+","+z+ChatColor.BLUE+" with a radius of "+ChatColor.AQUA+wsloc.getRadius());
		}
		sender.sendMessage(ChatColor.BLUE+"Monitored Containers:");
		for (Locations.WSLoc wsloc: locLimits.getList()){
			int x = wsloc.getLocation().getBlockX();
			int y = wsloc.getLocation().getBlockY();
			int z = wsloc.getLocation().getBlockZ();
			sender.sendMessage(ChatColor.AQUA+wsloc.getName()+ChatColor.BLUE+" at "+ChatColor.GRAY+x+","+y+","+z+ChatColor.BLUE+" with a limit of "+ChatColor.AQUA+wsloc.getRadius());
		}
		return true;
	}
	/**
	 * First step of setting a container limit: creates the named limit entry with no location yet,
	 * saves it and marks the player as picking a container. If the store refuses or saving fails,
	 * the player is not marked.
	 */
	private boolean setLocationLimit(CommandSender sender, String[] args) {
		if (args.length < 2){
			return false;
		}
		if (!(sender instanceof Player)){
			sender.sendMessage(ChatColor.RED+"A player needs to use this command!");
			return true;
		}
		String name = args[0];

		int limit;
		try {
			limit = Integer.parseInt(args[1]);
		}catch (NumberFormatException e){
			sender.sendMessage(ChatColor.RED+"Need to enter a valid integer");
			return false;
		}
		try {
			locLimits.setWSLoc(name, null, limit, sender.hasPermission("wcwarpstart.setlimsoverwrite"));
			locLimits.save();
			sender.sendMessage(ChatColor.AQUA+"Left click the container you wish to set the limit of "+ChatColor.BLUE+String.valueOf(limit)+ChatColor.AQUA+"  to.");
		} catch (WSLocOverWriteException | IOException e) {
			LOGGER.warning("Unable to set Warp Start Location limit");
			sender.sendMessage(ChatColor.RED+"Unable to set Warp Start Location limit");
			return true;
		}
		// Marking comes after the save, so setLocationPlusLimit can look up the pending entry by
		// this name.
		settingLocation.put((Player)sender, name);
		return true;
	}

	public boolean isSettingLocation(Player player) {
		return settingLocation.containsKey(player);

	}

	/**
	 * The world is compared first because distance between locations in different worlds is not
	 * allowed; the radius test is strict, so a point exactly on the edge counts as outside.
	 */
	public boolean isWithinWarpStart(Location loc) {
		for (Locations.WSLoc wsloc: locs.getList()){
			if (loc.getWorld().equals(wsloc.getLocation().getWorld()) && loc.distance(wsloc.getLocation())<wsloc.getRadius()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact equality against each monitored container's stored location.
	 */
	public boolean isWatchedLocation(Location loc){
		for (Locations.WSLoc wsloc: locLimits.getList()){
			if (loc.equals(wsloc.getLocation())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Second step of setting a limit: the clicked location must lie inside some warp start area,
	 * then it is attached to the pending entry and saved. Each of the three outcomes removes the
	 * player from settingLocation, so after a failure the command has to be run again.
	 */
	public void setLocationPlusLimit(Player player, Location loc) {
		if (!isWithinWarpStart(loc)){
			player.sendMessage(ChatColor.RED+"A limited chest needs to be set within a WS area radius. Try again.");
			settingLocation.remove(player);
			return;
		}
		try {
			Locations.WSLoc ws = locLimits.getWSLoc(settingLocation.get(player));
			ws.setLocation(loc);
		} catch (WSLocNotFoundException | InvalidWorldException e) {
			LOGGER.warning("Problem saving location to Warp Start Location limit");
			player.sendMessage(ChatColor.RED+"Problem saving location to Warp Start Location limit");
			settingLocation.remove(player);
			return;
		}
		player.sendMessage(ChatColor.AQUA+"Succefully set a location here!");
		locLimits.save();
		settingLocation.remove(player);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// The permission from the command definition is checked before dispatch.
		if (command.testPermission(sender)){
			return canCommand(sender,command,label,args);
		}else{
			sender.sendMessage(ChatColor.RED+"You do not have permission to use this command!");
			return true;
		}
	}

	/**
	 * Returns null unless CoreProtect is present, enabled and offers API version 4 or later;
	 * onEnable disables the plugin on null.
	 */
	private CoreProtectAPI getCoreProtect() {
		Plugin plugin = getServer().getPluginManager().getPlugin("CoreProtect");

		if (plugin == null || !(plugin instanceof CoreProtect)) {
			return null; // Check that CoreProtect is loaded
		}

		CoreProtectAPI CoreProtect = ((CoreProtect)plugin).getAPI();
		if (!CoreProtect.isEnabled()){
			return null; // Check that the API is enabled
		}

		if (CoreProtect.APIVersion() < 4){
			return null; // Check that a compatible version of the API is loaded
		}

		return CoreProtect;
	}

	public Logger getLgr() {
		return LOGGER;
	}

	/**
	 * Returns the lines of a data-folder file, first copying the bundled resource of the same name
	 * when the file is missing. A read failure gives an empty array rather than an exception.
	 */
	public String[] initCustomFile(String name) {
		File customConfigFile = new File(getDataFolder(), name);
		if (!customConfigFile.exists()) {
			customConfigFile.getParentFile().mkdirs();
			saveResource(name, false);
		}
		Path path = Paths.get(customConfigFile.getAbsolutePath());
		try {
			return Files.readAllLines(path, StandardCharsets.UTF_8).toArray(new String[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String[]{};
	}
	/**
	 * Replaces the whole file with the given lines in UTF-8; failures are logged, not thrown.
	 */
	public void updateCustomFile(String filename, List<String> lines){
		File customConfigFile = new File(getDataFolder(), filename);
		Path path = Paths.get(customConfigFile.getAbsolutePath());
		try {
			Files.write(path,lines,StandardCharsets.UTF_8);
			LOGGER.info("Updated the file:"+filename);
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.severe("Unable to update file:"+filename);
		}
	}

}
