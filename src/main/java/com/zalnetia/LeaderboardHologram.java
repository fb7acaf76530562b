package com.zalnetia;

import com.zalnetia.firebase.FirestoreQuery;
import com.zalnetia.firebase.FirestoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
* Leaderboard hologram display system using ArmorStand entities
* Displays top players by K/D from leaderboard_stats collection in Firebase
*/
public class LeaderboardHologram {
    /**
     * All state is static, so the class holds one hologram per JVM. The entity list is changed
     * only by code run through the world's executor.
     */
    private static List<ArmorStand> hologramEntities = new ArrayList<>();
    private static BlockPos hologramPosition = null;
    private static ServerLevel hologramWorld = null;
    private static ScheduledExecutorService scheduler = null;
    private static ScheduledFuture<?> updateTask = null;

    /**
    * Represents a leaderboard entry with player stats
    */
    public static class LeaderboardEntry {
        public int rank;
        public String username;
        public double kd;
        public long kills;
        public long deaths;

        public LeaderboardEntry(int rank, String username, double kd, long kills, long deaths) {
            this.rank = rank;
            this.username = username;
            this.kd = kd;
            this.kills = kills;
            this.deaths = deaths;
        }
    }

    /**
    * Initialize leaderboard hologram system
    * Only runs on dedicated servers - skipped on integrated client servers
    */
    public static void initialize(MinecraftServer server) {
        // Only run on dedicated servers, not on integrated servers
        try {
            // A null server skips this test, and so does an exception. Both cases fall through to
            // the config checks.
            if (server != null && !server.m_6982_()) {
                // If it's NOT a dedicated server, skip leaderboard initialization
                ZalneTia.LOGGER.info("Skipping leaderboard hologram initialization on integrated client server");
                return;
            }
        } catch (Exception e) {
            // If we can't determine server type, log warning but continue
            ZalneTia.LOGGER.warn("Could not determine server type for leaderboard initialization: " + e.getMessage());
        }

        if (!ServerConfig.leaderboardHologramEnabled) {
            ZalneTia.LOGGER.info("Leaderboard hologram is disabled in config");
            return;
        }

        if (!ZalneTia.isFirebaseAvailable()) {
            ZalneTia.LOGGER.warn("Cannot initialize leaderboard hologram - Firebase is not available");
            return;
        }

        // Get hologram position from config
        hologramPosition = new BlockPos(
        ServerConfig.leaderboardHologramX,
        ServerConfig.leaderboardHologramY,
        ServerConfig.leaderboardHologramZ
        );
        // server must be non-null by this point, because the earlier null check only skips the
        // type test.
        hologramWorld = server.m_129783_();

        ZalneTia.LOGGER.info("Leaderboard hologram initialized at position: " + hologramPosition);

        // Initial load
        updateLeaderboard();

        // Start automatic updates if enabled
        startAutoUpdate(server);
    }

    /**
    * Fetch and display top players from Firebase
    * Queries ZalneTia.getFirestore() every time this is called
    */
    public static void updateLeaderboard() {
        if (!ServerConfig.leaderboardHologramEnabled) {
            ZalneTia.LOGGER.debug("Leaderboard hologram is disabled");
            return;
        }

        if (!ZalneTia.isFirebaseAvailable()) {
            ZalneTia.LOGGER.warn("Cannot update leaderboard - Firebase is not available");
            return;
        }

        if (hologramWorld == null) {
            ZalneTia.LOGGER.warn("Cannot update leaderboard - hologram world is null");
            return;
        }

        ZalneTia.LOGGER.info("Fetching leaderboard data from Firebase...");

        // Fetch data in background thread
        CompletableFuture.runAsync(() -> {
            try {
                // Fetching runs on the common pool. Only the entity work below is handed back to
                // the server thread.
                List<LeaderboardEntry> topPlayers = fetchTopPlayers();

                // Update hologram on main thread
                hologramWorld.m_7654_().execute(() -> {
                    updateHologramDisplay(topPlayers);
                });

            } catch (Exception e) {
                ZalneTia.LOGGER.error("Error fetching leaderboard data: " + e.getMessage(), e);
            }
        });
    }

    /**
    * Fetch top players from leaderboard_stats collection, ordered by K/D descending
    * (limit from config, 5 if not set)
    */
    private static List<LeaderboardEntry> fetchTopPlayers() {
        try {
            // A cast failure or query error is logged below and passed on, so the displayed
            // hologram stays until a later fetch succeeds.
            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            String collection = "leaderboard_stats";

            // Get the limit from config
            int limit = ServerConfig.leaderboardHologramLimit > 0 ? ServerConfig.leaderboardHologramLimit : 5;

            // Query top players ordered by K/D descending
            FirestoreQuery query = new FirestoreQuery(collection)
            .orderByDesc("kd")
            .limit(limit);

            List<Map<String, Object>> results = firestore.runQuery(query);

            // Pre-sort for consistency and reliability
            results.sort((a, b) -> {
                // 1. Sort by KD descending
                double kdA = a.get("kd") instanceof Number ? ((Number) a.get("kd")).doubleValue() : 0.0;
                double kdB = b.get("kd") instanceof Number ? ((Number) b.get("kd")).doubleValue() : 0.0;
                // Ties on K/D fall to kills descending, then to deaths ascending. A missing or
                // non-numeric field counts as 0.
                int kdCmp = Double.compare(kdB, kdA);
                if (kdCmp != 0) return kdCmp;

                // 2. Sort by Kills descending
                long killsA = a.get("kills") instanceof Number ? ((Number) a.get("kills")).longValue() : 0L;
                long killsB = b.get("kills") instanceof Number ? ((Number) b.get("kills")).longValue() : 0L;
                int killsCmp = Long.compare(killsB, killsA);
                if (killsCmp != 0) return killsCmp;

                // 3. Sort by Deaths ascending
                long deathsA = a.get("deaths") instanceof Number ? ((Number) a.get("deaths")).longValue() : 0L;
                long deathsB = b.get("deaths") instanceof Number ? ((Number) b.get("deaths")).longValue() : 0L;
                return Long.compare(deathsA, deathsB);
            });

            List<LeaderboardEntry> entries = new ArrayList<>();
            int rank = 1;

            for (Map<String, Object> data : results) {
                String username = data.getOrDefault("username", "Unknown").toString();
                double kd = data.get("kd") instanceof Number ? ((Number) data.get("kd")).doubleValue() : 0.0;
                long kills = data.get("kills") instanceof Number ? ((Number) data.get("kills")).longValue() : 0L;
                long deaths = data.get("deaths") instanceof Number ? ((Number) data.get("deaths")).longValue() : 0L;

                // Ranks are assigned after sorting and always run 1, 2, 3 and so on. Equal stats
                // still get distinct ranks.
                entries.add(new LeaderboardEntry(rank++, username, kd, kills, deaths));
            }

            ZalneTia.LOGGER.info("Fetched " + entries.size() + " leaderboard entries");
            return entries;

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error fetching top players from Firebase: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
    * Update the hologram display with new leaderboard data
    * Stacks lines vertically with 0.25 block spacing
    */
    private static void updateHologramDisplay(List<LeaderboardEntry> topPlayers) {
        // Clear existing hologram entities
        clearHologram();

        // The old entities are already removed here, so an empty fetch leaves no hologram at all.
        if (topPlayers.isEmpty()) {
            ZalneTia.LOGGER.warn("No leaderboard data to display");
            return;
        }

        // Create lines to display (header + entries)
        List<String> lines = new ArrayList<>();

        // Header
        lines.add("§6§l═══════════════════");
        lines.add("§e§lTOP PLAYERS - K/D");
        lines.add("§6§l═══════════════════");
        lines.add("");

        // Player entries
        for (LeaderboardEntry entry : topPlayers) {
            String rankColor = getRankColor(entry.rank);
            String kdFormatted = String.format("%.2f", entry.kd);

            lines.add(rankColor + "§l#" + entry.rank + " " + entry.username);
            lines.add("§7  K/D: §a" + kdFormatted + " §7| Kills: §c" + entry.kills + " §7| Deaths: §e" + entry.deaths);
            lines.add("");
        }

        // Create ArmorStand entities for each line
        double lineSpacing = 0.25; // 0.25 block spacing between lines
        // There are 4 header lines plus 3 per entry, so 5 entries make 19 lines. The last line
        // sits at offset 0 and the first at 18 × 0.25 = 4.5 blocks up.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            createHologramLine(line, lineSpacing * (lines.size() - 1 - i));
        }

        ZalneTia.LOGGER.info("Leaderboard hologram updated with " + topPlayers.size() + " entries (" + lines.size() + " lines)");
    }

    /**
    * Create a single line of hologram text using an ArmorStand
    */
    private static void createHologramLine(String text, double yOffset) {
        // The +0.5 on X and Z centres each line on the configured block.
        ArmorStand armorStand = new ArmorStand(EntityType.f_20529_, hologramWorld);

        // Set position with Y offset
        armorStand.m_6034_(
        hologramPosition.m_123341_() + 0.5,
        hologramPosition.m_123342_() + yOffset,
        hologramPosition.m_123343_() + 0.5
        );

        // Configure ArmorStand properties
        armorStand.m_6842_(true);
        armorStand.m_20242_(true);
        armorStand.m_20331_(true);
        armorStand.m_20340_(true);
        armorStand.m_6593_(Component.m_237113_(text)); // Set custom name

        // Set armor stand client flags directly
        byte flags = 0;
        flags |= 0x01;
        flags |= 0x10;

        // The accessor is built here instead of taken from ArmorStand. Id 15 and its serializer
        // must match the entry the entity already defines under that id.
        armorStand.m_20088_().m_135381_(
        new EntityDataAccessor<>(15, EntityDataSerializers.f_135027_),
        flags
        );

        armorStand.m_31678_(true);
        armorStand.m_20225_(true);

        // Spawn the entity
        hologramWorld.m_7967_(armorStand);
        // Only entities in this list are removed by clearHologram.
        hologramEntities.add(armorStand);
    }

    /**
    * Get color code for rank
    */
    private static String getRankColor(int rank) {
        return switch (rank) {
            case 1 -> "§6"; // Gold
            case 2 -> "§f"; // White
            case 3 -> "§c"; // Red
            // Every rank above 3 shares this colour.
            default -> "§7"; // Gray
        };
    }

    /**
    * Clear all hologram entities
    */
    private static void clearHologram() {
        for (ArmorStand entity : hologramEntities) {
            entity.m_146870_(); // Remove entity
        }
        hologramEntities.clear();
    }

    /**
    * Shutdown the leaderboard hologram system
    */
    public static void shutdown() {
        // Updates stop before clearing, so no scheduled run starts a new fetch. A null world makes
        // any later update return early.
        stopAutoUpdate();
        clearHologram();
        hologramPosition = null;
        hologramWorld = null;
        ZalneTia.LOGGER.info("Leaderboard hologram system shut down");
    }

    /**
    * Force an immediate refresh of the leaderboard
    */
    public static void refreshLeaderboard() {
        ZalneTia.LOGGER.info("Manual leaderboard refresh triggered");
        updateLeaderboard();
    }

    /**
    * Start automatic hologram updates at configured interval
    * Checks for online players before updating
    */
    private static void startAutoUpdate(MinecraftServer server) {
        // Stop any existing update task
        if (scheduler != null) {
            // Stopping first prevents two schedulers from running at once when initialize is
            // called again.
            stopAutoUpdate();
        }

        int updateInterval = ServerConfig.leaderboardHologramUpdateInterval;

        // Check if auto-update is disabled (0 or negative value)
        if (updateInterval <= 0) {
            ZalneTia.LOGGER.info("Leaderboard auto-update is disabled (interval <= 0)");
            return;
        }

        // Create scheduler with daemon thread
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "LeaderboardHologram-Updater");
            // A daemon thread does not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        });

        // Schedule periodic updates
        updateTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                // The catch matters because scheduleAtFixedRate cancels all later runs once a task
                // throws.
                updateLeaderboardIfPlayersOnline(server);
            } catch (Exception e) {
                ZalneTia.LOGGER.error("Error in auto-update task: " + e.getMessage(), e);
            }
        }, updateInterval, updateInterval, TimeUnit.SECONDS);

        ZalneTia.LOGGER.info("Leaderboard auto-update started with interval: " + updateInterval + " seconds");
    }

    /**
    * Stop automatic hologram updates
    */
    private static void stopAutoUpdate() {
        if (updateTask != null) {
            // false lets an update that is already running finish.
            updateTask.cancel(false);
            updateTask = null;
        }

        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // Waits up to 5 seconds before forcing a stop. An interrupt still forces the stop
                // and restores the thread's interrupt flag.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            scheduler = null;
        }
    }

    /**
    * Update leaderboard only if players are online
    * Checks player count and skips update if server is empty
    */
    private static void updateLeaderboardIfPlayersOnline(MinecraftServer server) {
        // After shutdown, hologramWorld is null, so a late scheduled run does nothing.
        if (server == null || hologramWorld == null) {
            return;
        }

        // Check if there are any players online
        int playerCount = server.m_6846_().m_11309_();

        if (playerCount == 0) {
            ZalneTia.LOGGER.debug("Skipping leaderboard update - no players online");
            return;
        }

        ZalneTia.LOGGER.info("Auto-updating leaderboard (" + playerCount + " players online)");

        // Delegate to main update method
        updateLeaderboard();
    }
}
