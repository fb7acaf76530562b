/*
 * Runs server-wide setup and teardown on Forge lifecycle events. On start it hands the running
 * server to LeaderboardHologram, and on stopping it shuts the holograms down first and then calls
 * ZalneTia.cleanup.
 */
package com.zalnetia;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ServerLifecycleEvents {
    
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ZalneTia.LOGGER.info("Server started - initializing systems...");
        
        // Initialize leaderboard hologram system
        try {
            // Initialization errors are logged and swallowed, so the server keeps running without
            // holograms.
            LeaderboardHologram.initialize(event.getServer());
            ZalneTia.LOGGER.info("Leaderboard hologram system initialized");
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to initialize leaderboard hologram: " + e.getMessage(), e);
        }
    }
    
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ZalneTia.LOGGER.info("Server stopping - cleaning up systems...");
        
        // Shutdown leaderboard hologram system
        try {
            // This step is wrapped separately from the cleanup step below, so an exception while
            // shutting down the holograms is only logged and ZalneTia.cleanup still runs.
            LeaderboardHologram.shutdown();
            ZalneTia.LOGGER.info("Leaderboard hologram system shut down");
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to shut down leaderboard hologram: " + e.getMessage(), e);
        }
        
        // Cleanup ZalneTia resources
        try {
            ZalneTia.cleanup();
            ZalneTia.LOGGER.info("ZalneTia resources cleaned up");
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to cleanup ZalneTia: " + e.getMessage(), e);
        }
    }
}
