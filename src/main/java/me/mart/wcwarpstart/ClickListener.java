/*
 * Listens for player clicks. When a player whom the plugin marks as setting a location left-clicks
 * a block, it passes that block's location to the plugin's setLocationPlusLimit and cancels the
 * event.
 */
package me.mart.wcwarpstart;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class ClickListener implements Listener {
    private final WCWarpStart WS;

    public ClickListener(WCWarpStart plugin) {
        this.WS = plugin;
    }
    
    /**
     * LOW priority makes this handler run before handlers registered at NORMAL or higher, so they
     * see the event already cancelled.
     */
    @EventHandler(priority=EventPriority.LOW)
    protected void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        WS.getLgr().info("Have clicked");
        if (event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
            WS.getLgr().info("Left click");
            if (WS.isSettingLocation(player)) {
                WS.setLocationPlusLimit(player, event.getClickedBlock().getLocation());
                // Cancelling stops the click's normal effect on the block, such as starting to
                // break it.
                event.setCancelled(true);
            }
        }
    }

}
