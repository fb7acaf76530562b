package com.zalnetia.playerevents;

import com.zalnetia.GA4Helper;
import com.zalnetia.ModItems;
import com.zalnetia.ZalneTia;
import com.zalnetia.ServerConfig;
import com.zalnetia.firebase.FirestoreQueryResult;
import com.zalnetia.firebase.FirestoreUtil;
import com.zalnetia.network.BCUpdatePacket;
import com.zalnetia.network.NetworkHandler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Battle Coin balance, Firebase sync and kill/death stats for players.
 * Tracks BC changes made during gameplay as a delta against the balance loaded on join.
 */
public class PlayerInventoryAndFirebaseUtil {

    /**
     * Holds each player's join-time balance by UUID. It is filled on join, rebased on refresh and
     * on the join gift, and emptied on leave; the save pushes the change measured against it.
     */
    private static final PlayerBCCache bcCache = new PlayerBCCache();

    /**
     * Get player's Battle Coins count using proper NBT tag
     */
    public static int getPlayerBC(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // Falls back to 0, so a player with no stored balance reads as having none.
        return tag.m_128441_("battleCoins") ? tag.m_128451_("battleCoins") : 0;
    }

    /**
     * Set player's Battle Coins count using proper NBT tag and trigger real-time client sync
     */
    public static void setPlayerBC(ServerPlayer player, int amount) {
        // Every balance change passes through here. Negatives are stored as 0, and the client gets
        // a packet on every write, even when the value is unchanged.
        if (amount < 0) {
            amount = 0;
        }

        CompoundTag tag = player.getPersistentData();
        tag.m_128405_("battleCoins", amount);

        // Trigger real-time client sync
        syncBCToClient(player, amount);

        ZalneTia.LOGGER.info("Set BC for " + player.m_7755_().getString() + ": " + amount);
    }

    /**
     * Add Battle Coins to player
     */
    public static void addPlayerBC(ServerPlayer player, int amount) {
        int current = getPlayerBC(player);
        // Plain int sum. A total past Integer.MAX_VALUE wraps negative and is then stored as 0.
        setPlayerBC(player, current + amount);
    }

    /**
     * Remove Battle Coins from player
     */
    public static void removePlayerBC(ServerPlayer player, int amount) {
        int current = getPlayerBC(player);
        // Removing more than the balance leaves 0. The caller is not told how much was actually
        // removed.
        setPlayerBC(player, current - amount); // setPlayerBC handles negative values
    }

    /**
     * Get the BC value per single item from NBT tag, default to 1 if not specified
     */
    public static int getPhysicalBCValuePerItem(ItemStack stack) {
        if (stack.m_41782_()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128425_("bcValue", 3)) { // 3 = NBT Int type
                int value = tag.m_128451_("bcValue");
                // A zero or negative bcValue counts as 1, the same as a missing tag, so every coin
                // is worth at least 1.
                return value > 0 ? value : 1; // Ensure positive value
            }
        }
        return 1; // Default value for physical BC items
    }

    /**
     * Get the total BC value of a physical BC stack (considering stack size)
     */
    public static int getPhysicalBCValue(ItemStack stack) {
        // Example: a stack of 16 coins with bcValue 5 is worth 80.
        return stack.m_41613_() * getPhysicalBCValuePerItem(stack);
    }

    /**
     * Auto-deposit all physical BC coins from player inventory
     */
    public static void autoDepositPhysicalBC(ServerPlayer player) {
        try {
            int physicalBC = 0;

            // Scan player's main inventory
            for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                ItemStack stack = player.m_150109_().f_35974_.get(i);

                if (stack.m_41720_() == ModItems.BATTLE_COIN.get()) {
                    physicalBC += getPhysicalBCValue(stack);
                    // Each matching slot is emptied while summing, and the total is credited once
                    // after the loop, so the client gets a single update for all stacks.
                    player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
                }
            }

            if (physicalBC > 0) {
                addPlayerBC(player, physicalBC);
                ZalneTia.LOGGER.info("Auto-deposited " + physicalBC + " physical BC to wallet for " + player.m_7755_().getString() + " (new balance: " + getPlayerBC(player) + " BC)");
            }

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error auto-depositing BC for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sync BC to client
     */
    private static void syncBCToClient(ServerPlayer player, int amount) {
        try {
            PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
            // Send failures are logged and not rethrown; the NBT balance written before this call
            // stays.
            NetworkHandler.INSTANCE.send(target, new BCUpdatePacket(amount));

        } catch (Exception e) {
            // Log the error
            ZalneTia.LOGGER.error("Failed to sync BC to client for " + player.m_7755_().getString() + ": " + e.getMessage());
        }
    }

    /**
     * Handle Firebase data for a specific player when they join
     */
    public static void handlePlayerFirebaseData(ServerPlayer player, String playerUUID) {
        try {
            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();

            Optional<Map<String, Object>> playerData = firestore.readDocument("users", playerUUID);

            int battleCoins = 0;

            if (playerData.isPresent()) {
                Map<String, Object> data = playerData.get();

                Object bcValue = data.get("bc");
                if (bcValue instanceof Number) {
                    battleCoins = ((Number) bcValue).intValue();
                }

                // A delta that an earlier save failed to send is still cached (0 if none). It stays
                // on top of the Firebase balance and is sent with the next save. A missing or
                // non-number bc field gives 0; values beyond int range are truncated by intValue.
                long unsentDelta = bcCache.getDelta(player.m_20148_());
                setPlayerBC(player, battleCoins + (int) unsentDelta);

                // Load into BC cache for delta tracking
                bcCache.loadPlayer(player.m_20148_(), battleCoins);
                bcCache.addBC(player.m_20148_(), unsentDelta);

                player.m_213846_(Component.m_237113_("Welcome back! You have " + String.format("%,d", battleCoins + unsentDelta) + " Battle Coins.").m_130940_(ChatFormatting.GREEN));

                ZalneTia.LOGGER.info("Loaded BC for " + player.m_7755_().getString() + ": " + battleCoins + " BC (cached initial amount)");
            } else {
                // Initialize BC cache for new player; a join gift may raise it
                setPlayerBC(player, 0);
                // Cached before the document is created, so the player is cached even if that
                // write fails. The player then plays from 0 and the save increments from 0.
                bcCache.loadPlayer(player.m_20148_(), 0);

                createNewPlayerData(player, playerUUID);
            }

            // Load player stats for the current gamemode
            loadPlayerStats(player, playerUUID);

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error handling Firebase data for player " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Load kill/death stats for a player in the current gamemode
     */
    public static void loadPlayerStats(ServerPlayer player, String playerUUID) {
        try {
            if (!ZalneTia.isFirebaseAvailable()) {
                return;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            // The per-gamemode collection name, built the same way wherever stats are read,
            // written or reset.
            String gameModeCollection = ServerConfig.gameMode + "_stats";

            Optional<Map<String, Object>> statsData = firestore.readDocument(gameModeCollection, playerUUID);

            int kills = 0;
            int deaths = 0;

            if (statsData.isPresent()) {
                Map<String, Object> data = statsData.get();

                if (data.get("kills") instanceof Number) {
                    kills = ((Number) data.get("kills")).intValue();
                }
                if (data.get("deaths") instanceof Number) {
                    deaths = ((Number) data.get("deaths")).intValue();
                }
            }

            // Store in player's persistent data
            CompoundTag tag = player.getPersistentData();
            // The local counters are overwritten with the stored values, or 0 when no document
            // exists, so NBT kills and deaths from an earlier session do not carry over.
            tag.m_128405_("kills", kills);
            tag.m_128405_("deaths", deaths);

            // Show welcome message with stats
            if (kills > 0 || deaths > 0) {
                player.m_213846_(Component.m_237113_("Stats (" + ServerConfig.gameMode + "): " + kills + " Kills | " + deaths + " Deaths").m_130940_(ChatFormatting.GOLD));
            }

            ZalneTia.LOGGER.info("Loaded stats for " + player.m_7755_().getString() + " in gamemode " + ServerConfig.gameMode + ": " + kills + " kills, " + deaths + " deaths");

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error loading player stats for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Create new player data and add to Firebase
     */
    public static void createNewPlayerData(ServerPlayer player, String playerUUID) {
        try {
            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();


            int giftBC = ServerConfig.newUserGiftBC;


            Map<String, Object> newPlayerData = new HashMap<>();
            newPlayerData.put("bc", giftBC);
            newPlayerData.put("username", player.m_7755_().getString());
            newPlayerData.put("firstJoin", Instant.now().toString());
            newPlayerData.put("lastModified", Instant.now().toString());

            newPlayerData.put("gunSkins", new HashMap<>());
            newPlayerData.put("inventory", new ArrayList<>());

            // On failure no gift is given and no first-join event is tracked; the caller has
            // already cached the player at 0.
            boolean success = firestore.writeDocument("users", playerUUID, newPlayerData);

            if (success) {
                if (ZalneTia.isGA4Available()) {
                    GA4Helper.trackFirstJoin(player.m_20148_(), ServerConfig.gameMode);
                    ZalneTia.LOGGER.info("GA4: Tracked first_join for " + player.m_7755_().getString() + " in mode: " + ServerConfig.gameMode);
                }

                String welcomeMsg = "Welcome to the server!";
                if (giftBC > 0) {
                    welcomeMsg += " You've been gifted " + giftBC + " Battle Coins!";

                    setPlayerBC(player, giftBC);

                    // The document was written with bc already equal to the gift, and the caller
                    // cached 0. Without this rebase the save would push the gift a second time as
                    // a gameplay delta.
                    bcCache.loadPlayer(player.m_20148_(), giftBC);
                } else {
                    welcomeMsg += " Your Battle Coins are set to 0 by default.";
                }

                player.m_213846_(Component.m_237113_(welcomeMsg).m_130940_(ChatFormatting.GOLD));


                if (giftBC > 0) {
                    // The gift event records the gift as both amount and balance, since a new
                    // player starts from it.
                    logBCGenericEvent(player, playerUUID, "collect", "new_player_join_gift", "", giftBC, giftBC, "SRC_01");
                }

                ZalneTia.LOGGER.info("Created new player data for " + player.m_7755_().getString() + " (UUID: " + playerUUID + ") with " + giftBC + " BC gift");
            } else {
                ZalneTia.LOGGER.warn("Failed to create Firebase data for new player: " + player.m_7755_().getString());
            }

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error creating new player data for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Give Battle Coins to player
     */
    public static void givePlayerBattleCoins(ServerPlayer player, int amount) {
        // Zero and negative amounts are ignored here, while addPlayerBC would subtract a negative
        // amount.
        if (amount <= 0) return;

        addPlayerBC(player, amount);
        ZalneTia.LOGGER.info("Gave " + amount + " Battle Coins to " + player.m_7755_().getString());
    }

    /**
     * Check if player has item in Firebase inventory
     */
    public static boolean hasItemInInventory(String playerUUID, String itemId) {
        return PlayerInventoryFirestore.hasItem(playerUUID, itemId);
    }

    /**
     * Get player inventory from Firebase
     */
    public static List<String> getPlayerInventoryList(String playerUUID) {
        return PlayerInventoryFirestore.loadPlayerInventory(playerUUID);
    }

    /**
     * Count player's Battle Coins (wallet balance)
     */
    public static int countPlayerBattleCoins(ServerPlayer player) {
        return getPlayerBC(player);
    }

    /**
     * Refresh BC: apply external Firebase changes in-game and push the in-game delta to Firebase
     */
    public static void refreshPlayerBC(ServerPlayer player) {
        try {
            // The cache is keyed by the UUID object, and Firestore by its string form.
            String playerUUID = player.m_20148_().toString();
            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();

            // The entry is created only by the join handler and removed by the save on leave.
            // Without it there is no initial balance to measure either change against.
            if (!bcCache.isPlayerCached(player.m_20148_())) {
                player.m_213846_(Component.m_237113_("You are not logged in properly. Try rejoining the server.").m_130940_(ChatFormatting.RED));
                ZalneTia.LOGGER.warn("Player " + player.m_7755_().getString() + " not in BC cache for refresh");
                return;
            }

            int currentBC = getPlayerBC(player);

            // Get the initial BC that was cached when player joined
            long initialBC = bcCache.getInitialBC(player.m_20148_());

            // Get current Firebase BC
            Optional<Map<String, Object>> playerData = firestore.readDocument("users", playerUUID);

            if (!playerData.isPresent()) {
                player.m_213846_(Component.m_237113_("Could not read your BC data from Firebase.").m_130940_(ChatFormatting.RED));
                return;
            }

            Map<String, Object> data = playerData.get();
            Object bcValue = data.get("bc");

            long firebaseBC = 0;
            if (bcValue instanceof Number) {
                firebaseBC = ((Number) bcValue).longValue();
            }

            // Calculate external change (from other sources)
            long externalChange = firebaseBC - initialBC;

            // Calculate in-game delta (from player activities)
            long inGameDelta = currentBC - initialBC;

            ZalneTia.LOGGER.info("BC Refresh for " + player.m_7755_().getString() + " - Initial: " + initialBC + ", Firebase: " + firebaseBC + ", Current: " + currentBC + ", External change: " + externalChange + ", In-game delta: " + inGameDelta);

            // Returning here leaves any in-game delta unpushed; it stays in the cache and is sent
            // by the save on leave.
            if (externalChange == 0) {
                player.m_213846_(Component.m_237113_("No external BC changes detected. Your BC is up to date.").m_130940_(ChatFormatting.YELLOW));
                return;
            }

            // Apply external change to current in-game BC
            int newBC = currentBC + (int) externalChange;
            // The external change is cast to int before the sum. A result below zero is stored as
            // 0: current 120 with external -200 gives 0, not -80.
            if (newBC < 0) newBC = 0;

            // Update in-game BC
            setPlayerBC(player, newBC);

            // Update cache with new values
            bcCache.loadPlayer(player.m_20148_(), firebaseBC);
            // The cache is rebased to the Firebase value just read, with the new balance as
            // current, so the in-game part still counts as pending until it is pushed below.
            // Example: initial 100, Firebase 150, in-game 120 gives external +50, in-game delta
            // +20, new balance 170 and a pending delta of 20.
            bcCache.setCurrentBC(player.m_20148_(), newBC);

            // Apply in-game delta to Firebase (preserve current gameplay progress)
            if (inGameDelta != 0) {
                Map<String, Long> inc = new HashMap<>();
                // Only the in-game part is sent as an increment, not the whole balance, so changes
                // that other sources made to the document since the read are kept.
                inc.put("bc", inGameDelta);
                Map<String, Object> baseIfCreate = new HashMap<>();
                baseIfCreate.put("bc", 0);
                baseIfCreate.put("username", player.m_7755_().getString());
                baseIfCreate.put("firstJoin", Instant.now().toString());
                baseIfCreate.put("lastModified", Instant.now().toString());

                boolean incOk = firestore.incrementFields("users", playerUUID, inc, baseIfCreate);
                if (incOk) {
                    Map<String, Object> metaUpdate = new HashMap<>();
                    metaUpdate.put("username", player.m_7755_().getString());
                    metaUpdate.put("lastModified", Instant.now().toString());
                    firestore.updateDocument("users", playerUUID, metaUpdate);

                    // Computed here, not re-read. With the example above this is 150 + 20 = 170,
                    // the same as the new in-game balance when no clamping happened, so the delta
                    // left for the save becomes 0.
                    long finalFirebaseBC = firebaseBC + inGameDelta;

                    // The in-game delta is now in Firebase; rebase the cache so it is not applied again on save
                    bcCache.loadPlayer(player.m_20148_(), finalFirebaseBC);
                    bcCache.setCurrentBC(player.m_20148_(), newBC);

                    ZalneTia.LOGGER.info("Applied in-game delta " + inGameDelta + " to Firebase. New Firebase BC: " + finalFirebaseBC);
                } else {
                    // On failure the cache keeps initial = Firebase value and current = new
                    // balance, so the save on leave still pushes this delta.
                    ZalneTia.LOGGER.warn("Failed to apply in-game delta to Firebase for " + player.m_7755_().getString());
                }
            }

            player.m_213846_(Component.m_237113_("✓ BC refreshed! ").m_130940_(ChatFormatting.GREEN).m_7220_(Component.m_237113_("External change: ").m_130940_(ChatFormatting.GRAY)).m_7220_(Component.m_237113_((externalChange >= 0 ? "+" : "") + externalChange).m_130940_(externalChange >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED)).m_7220_(Component.m_237113_(" | New total: " + String.format("%,d", newBC) + " BC").m_130940_(ChatFormatting.AQUA)));

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error refreshing BC for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
            player.m_213846_(Component.m_237113_("Failed to refresh BC: " + e.getMessage()).m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Save the player's BC delta to Firebase and remove the player from the BC cache
     */
    public static void updatePlayerBattleCoinDataAndCleanCache(ServerPlayer player, String playerUUID) {
        try {
            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();

            // Use delta-based update
            int currentBC = getPlayerBC(player);
            // The leave-time balance goes into the cache before the delta is read, so the delta
            // covers every change up to this moment.
            bcCache.setCurrentBC(player.m_20148_(), currentBC);

            long delta = bcCache.getDelta(player.m_20148_());
            long initialBC = bcCache.getInitialBC(player.m_20148_());

            ZalneTia.LOGGER.info("BC Delta calculation for " + player.m_7755_().getString() + ": initial=" + initialBC + ", current=" + currentBC + ", delta=" + delta + ")");

            // Apply delta using Firestore increment
            Map<String, Long> inc = new HashMap<>();
            inc.put("bc", delta);
            Map<String, Object> baseIfCreate = new HashMap<>();
            baseIfCreate.put("bc", 0);
            baseIfCreate.put("username", player.m_7755_().getString());
            baseIfCreate.put("firstJoin", Instant.now().toString());
            baseIfCreate.put("lastModified", Instant.now().toString());

            boolean incOk = firestore.incrementFields("users", playerUUID, inc, baseIfCreate);
            if (!incOk) {
                ZalneTia.LOGGER.warn("Atomic BC increment failed for " + player.m_7755_().getString());
            } else {
                Map<String, Object> metaUpdate = new HashMap<>();
                metaUpdate.put("username", player.m_7755_().getString());
                metaUpdate.put("lastModified", Instant.now().toString());
                firestore.updateDocument("users", playerUUID, metaUpdate);


                if (delta != 0) {
                    String txType = delta >= 0 ? "added_from_gameplay" : "reduced_from_gameplay";


                    Optional<Map<String, Object>> updatedData = firestore.readDocument("users", playerUUID);
                    // Falls back to the join-time balance when the re-read fails. The event amount
                    // is the absolute delta; its sign is carried by txType.
                    int actualBalance = (int) initialBC;
                    if (updatedData.isPresent()) {
                        Map<String, Object> data = updatedData.get();
                        Object bcValue = data.get("bc");
                        if (bcValue instanceof Number) {
                            actualBalance = ((Number) bcValue).intValue();
                        }
                    }
                    logBCGenericEvent(player, playerUUID, "delta", txType, "", Math.abs((int) delta), actualBalance, null);
                }

                ZalneTia.LOGGER.info("Delta-based BC update for " + player.m_7755_().getString() + ": applied delta=" + delta + " to Firebase");
            }

            // Only a sent delta is dropped; after a failure, or an exception above, the entry stays
            // cached and the next join keeps its delta.
            if (incOk) {
                bcCache.unloadPlayer(player.m_20148_());
                ZalneTia.LOGGER.info("Cleaned up BC cache for " + player.m_7755_().getString() + " (final delta was: " + delta + ")");
            }
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error updating Firebase data for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Increment the player's kill count
     */
    public static void incrementPlayerKills(ServerPlayer player) {
        try {
            CompoundTag tag = player.getPersistentData();
            int currentKills = tag.m_128441_("kills") ? tag.m_128451_("kills") : 0;
            currentKills++;
            tag.m_128405_("kills", currentKills);

            player.m_213846_(Component.m_237113_("You got a kill! Total kills: " + currentKills).m_130940_(ChatFormatting.GREEN));

            ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " kill count increased to " + currentKills);

            // Real-time leaderboard stats update (delta-based) and incremental KD update
            updateLeaderboardStats(player, 1, 0);
            // Both the leaderboard and the current gamemode collection get +1. Errors are caught
            // inside each call, so the NBT count above is already stored when they fail.
            updateGamemodeStatsAtomic(player, 1, 0);
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to increment kills for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Increment the player's death count
     */
    public static void incrementPlayerDeaths(ServerPlayer player) {
        try {
            CompoundTag tag = player.getPersistentData();
            int currentDeaths = tag.m_128441_("deaths") ? tag.m_128451_("deaths") : 0;
            currentDeaths++;
            tag.m_128405_("deaths", currentDeaths);

            ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " death count increased to " + currentDeaths);

            // Real-time leaderboard stats update (delta-based) and incremental KD update
            updateLeaderboardStats(player, 0, 1);
            updateGamemodeStatsAtomic(player, 0, 1);
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to increment deaths for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Get player's kill count from persistent NBT data
     */
    public static int getPlayerKills(ServerPlayer player) {
        try {
            CompoundTag tag = player.getPersistentData();
            return tag.m_128441_("kills") ? tag.m_128451_("kills") : 0;
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to get kills for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Get player's death count from persistent NBT data
     */
    public static int getPlayerDeaths(ServerPlayer player) {
        try {
            CompoundTag tag = player.getPersistentData();
            return tag.m_128441_("deaths") ? tag.m_128451_("deaths") : 0;
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to get deaths for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Get player's K/D ratio
     */
    public static double getPlayerKDRatio(ServerPlayer player) {
        int kills = getPlayerKills(player);
        int deaths = getPlayerDeaths(player);

        // 0/0 gives 0.0, and kills with no deaths gives the kill count. The Firestore kd update
        // uses the same rule.
        if (deaths == 0) {
            return kills > 0 ? (double) kills : 0.0;
        }

        return (double) kills / deaths;
    }

    /**
     * Reset player stats
     */
    public static boolean resetPlayerStats(ServerPlayer player) {
        try {
            CompoundTag tag = player.getPersistentData();
            // Only the NBT counters are cleared. The Firestore documents are kept, so the stats
            // load on the next join brings the old values back.
            tag.m_128405_("kills", 0);
            tag.m_128405_("deaths", 0);

            ZalneTia.LOGGER.info("Reset stats for " + player.m_7755_().getString());
            return true;
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to reset stats for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Log BC activity as a delta event
     */
    public static void logBCActivity(ServerPlayer player, String playerUUID, int currentBalance, int changedAmount, String transactionType) {

        logBCGenericEvent(player, playerUUID, "delta", transactionType, "", changedAmount, currentBalance, null);
    }

    /**
     * Track coin collection from kills or other sources with activity logging
     * 
     * @param player The player collecting coins
     * @param coinSource The source of the coins (e.g. NPC, admin_command)
     * @param collectedFrom What the coins were collected from
     * @param amount The amount of BC collected
     */
    public static void trackCoinCollection(ServerPlayer player, String coinSource, String collectedFrom, int amount) {
        try {
            String playerUUID = player.m_20148_().toString();

            CompoundTag tag = player.getPersistentData();

            // Track total coins collected by source type
            CompoundTag coinsCollectedTag = tag.m_128441_("coinsCollected") ? tag.m_128469_("coinsCollected") : new CompoundTag();
            String sourceKey = coinSource + "_total";
            int currentTotal = coinsCollectedTag.m_128441_(sourceKey) ? coinsCollectedTag.m_128451_(sourceKey) : 0;
            // Only the per-source total and the event log change here; this method does not credit
            // the balance. The key is the source plus "_total", e.g. NPC_total.
            coinsCollectedTag.m_128405_(sourceKey, currentTotal + amount);
            tag.m_128365_("coinsCollected", coinsCollectedTag);

            // Log BC collection event through generic activity logging
            // Determine event ID based on source
            String id = null;
            if (coinSource.equals("NPC")) {
                // Sources other than the two below get no id, and their event is written without
                // an id field.
                id = "SRC_03"; // Collection from entity
            } else if (coinSource.equals("admin_command")) {
                id = "SRC_02"; // Admin command
            }

            logBCGenericEvent(player, playerUUID, "collect", coinSource, collectedFrom, amount, null, id);

            // collectedFrom must not be null; a null value throws here after the event was already
            // written, and the catch only logs it.
            ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " collected " + amount + " BC from " + coinSource + (collectedFrom.isEmpty() ? "" : " (source: " + collectedFrom + ")"));
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error tracking coin collection for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Track coin loss from death taxes or other sources
     * 
     * @param player The player losing coins
     * @param lossSource The source of the coin loss (death_tax, etc.)
     * @param amount The amount of BC lost
     * @param context Description of what caused the loss
     */
    public static void trackCoinLoss(ServerPlayer player, String lossSource, int amount, String context) {
        try {
            String playerUUID = player.m_20148_().toString();

            CompoundTag tag = player.getPersistentData();

            // Track total coins lost by source type
            CompoundTag coinsLostTag = tag.m_128441_("coinsLost") ? tag.m_128469_("coinsLost") : new CompoundTag();
            String sourceKey = lossSource + "_total";
            int currentTotal = coinsLostTag.m_128441_(sourceKey) ? coinsLostTag.m_128451_(sourceKey) : 0;
            // Only the per-source loss total and the event log change here; this method does not
            // deduct from the balance.
            coinsLostTag.m_128405_(sourceKey, currentTotal + amount);
            tag.m_128365_("coinsLost", coinsLostTag);

            // Log BC loss event through generic activity logging
            // Determine event ID based on source
            String id = null;
            if (lossSource.equals("death_tax")) {
                id = "SNK_01"; // Death tax
            } else if (lossSource.equals("shop_purchase")) {
                id = "SNK_02"; // Shop purchase
            }
            logBCGenericEvent(player, playerUUID, "loss", lossSource, context, amount, null, id);

            // Unlike trackCoinCollection, a null context is allowed here.
            ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " lost " + amount + " BC from " + lossSource + (context == null || context.isEmpty() ? "" : " (" + context + ")"));
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error tracking coin loss for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Log a generic BC activity event:
     * - Delta-based events at check/save time
     * - Collect/loss events as they occur
     * 
     * @param player The player
     * @param playerUUID Player's UUID
     * @param eventKind "delta" | "collect" | "loss"
     * @param source Source/phase (e.g., "added_from_gameplay", "NPC", "death_tax")
     * @param context Additional context for the transaction
     * @param amount The transaction amount
     * @param currentBalance Current balance after transaction (optional)
     * @param id The server's internal event/source id
     */
    private static void logBCGenericEvent(ServerPlayer player, String playerUUID, String eventKind, String source, String context, int amount, Integer currentBalance, String id) {
        try {
            // Returns silently when Firebase is unavailable. All errors are logged and never reach
            // the caller, so a failed log never interrupts a balance change.
            if (!ZalneTia.isFirebaseAvailable()) {
                return;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            String bcActivitiesCollection = "bc_activities";

            Map<String, Object> eventData = new HashMap<>();
            eventData.put("playerUUID", playerUUID);
            eventData.put("gameMode", ServerConfig.gameMode);
            eventData.put("timestamp", Instant.now().toString());
            eventData.put("eventKind", eventKind);

            eventData.put("source", source);

            eventData.put("context", context);
            eventData.put("amount", amount);
            if (currentBalance != null) {
                eventData.put("currentBalance", currentBalance);
            }

            // Add the id field for server's internal tracking
            if (id != null) {
                eventData.put("id", id);
            }

            // Create document with auto-generated ID
            String documentId = firestore.createDocument(bcActivitiesCollection, eventData);

            // Each call writes a new document, so calling twice records the event twice.
            if (documentId != null) {
                ZalneTia.LOGGER.info("Logged BC event for " + player.m_7755_().getString() + ": kind=" + eventKind + ", source=" + source + ", amount=" + amount);
            } else {
                ZalneTia.LOGGER.warn("Failed to log BC event for " + player.m_7755_().getString());
            }
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error logging BC event for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reset all players' kills and deaths for the current gamemode
     */
    public static int resetAllStats(MinecraftServer server) {
        try {
            if (!ZalneTia.isFirebaseAvailable()) {
                ZalneTia.LOGGER.error("Firebase is not available for resetting all stats");
                return 0;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            String gameModeCollection = ServerConfig.gameMode + "_stats";

            ZalneTia.LOGGER.info("Starting to reset all stats for gamemode: " + ServerConfig.gameMode);

            FirestoreQueryResult result = firestore.listDocuments(gameModeCollection);
            List<Map<String, Object>> documents = result.getDocuments();

            int deletedCount = 0;
            for (Map<String, Object> doc : documents) {
                ZalneTia.LOGGER.info("Document data: " + doc);
            }

            int onlineCount = 0;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                String playerUUID = player.m_20148_().toString();

                CompoundTag tag = player.getPersistentData();
                tag.m_128405_("kills", 0);
                tag.m_128405_("deaths", 0);

                // Delete the player's document from Firebase to reset
                try {
                    // Only online players' documents are deleted; the loop above only logs.
                    // Offline players' documents stay, and leaderboard_stats is not touched by
                    // this reset.
                    firestore.deleteDocument(gameModeCollection, playerUUID);
                    // Counts deletes that did not throw.
                    deletedCount++;
                } catch (Exception e) {
                    ZalneTia.LOGGER.warn("Failed to delete stats for " + player.m_7755_().getString() + ": " + e.getMessage());
                }

                onlineCount++;
                player.m_213846_(Component.m_237113_("Your stats for gamemode '" + ServerConfig.gameMode + "' have been reset!").m_130940_(ChatFormatting.YELLOW));
            }

            ZalneTia.LOGGER.info("Reset complete: " + onlineCount + " online players, " + deletedCount + " Firebase documents deleted");
            ZalneTia.LOGGER.info("Note: Offline players' stats will be reset when they rejoin and their data is saved");

            // The number of online players reset, not the number of documents deleted.
            return onlineCount;

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to reset all stats: " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Update persistent leaderboard stats in Firestore collection 'leaderboard_stats'
     * Document per player UUID with fields: username, kills, deaths, kd, lastModified
     */
    public static void updateLeaderboardStats(ServerPlayer player, int deltaKills, int deltaDeaths) {
        try {
            if (!ZalneTia.isFirebaseAvailable()) {
                return;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            String collection = "leaderboard_stats";
            String playerUUID = player.m_20148_().toString();

            Map<String, Long> increments = new HashMap<>();
            increments.put("kills", (long) deltaKills);
            increments.put("deaths", (long) deltaDeaths);

            Map<String, Object> baseIfCreate = new HashMap<>();
            baseIfCreate.put("username", player.m_7755_().getString());
            baseIfCreate.put("kills", 0);
            baseIfCreate.put("deaths", 0);
            baseIfCreate.put("kd", 0.0);
            baseIfCreate.put("lastModified", Instant.now().toString());

            // Called with the change of a single event, e.g. (1, 0) for a kill. The totals are
            // summed in Firestore, not copied from NBT.
            boolean incOk = firestore.incrementFields(collection, playerUUID, increments, baseIfCreate);
            if (!incOk) {
                ZalneTia.LOGGER.warn("Failed atomic increment for leaderboard stats on " + player.m_7755_().getString());
                return;
            }

            // Read-after-write to compute KD for the cumulative values and update metadata
            Optional<Map<String, Object>> after = firestore.readDocument(collection, playerUUID);
            if (after.isPresent()) {
                Map<String, Object> data = after.get();
                long kills = 0, deaths = 0;
                Object kObj = data.get("kills");
                Object dObj = data.get("deaths");
                if (kObj instanceof Number) kills = ((Number) kObj).longValue();
                if (dObj instanceof Number) deaths = ((Number) dObj).longValue();
                // kd is recomputed from the stored totals after every increment rather than
                // incremented. With 0 deaths it equals kills: 4 kills and 0 deaths gives 4.0,
                // while 7 kills and 2 deaths gives 3.5.
                double kd = deaths == 0 ? (kills > 0 ? kills : 0.0) : ((double) kills) / deaths;

                Map<String, Object> kdUpdate = new HashMap<>();
                kdUpdate.put("username", player.m_7755_().getString());
                kdUpdate.put("kd", kd);
                kdUpdate.put("lastModified", Instant.now().toString());
                firestore.updateDocument(collection, playerUUID, kdUpdate);

                ZalneTia.LOGGER.info("Atomic increment applied for " + player.m_7755_().getString() + ": kills=" + kills + ", deaths=" + deaths + ", kd=" + kd);
            } else {
                ZalneTia.LOGGER.warn("Post-increment read failed for leaderboard stats on " + player.m_7755_().getString());
            }
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error updating leaderboard stats for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Update gamemode-specific stats (collection named ServerConfig.gameMode + "_stats") with atomic increments and read-after-write KD update
     */
    static void updateGamemodeStatsAtomic(ServerPlayer player, int deltaKills, int deltaDeaths) {
        try {
            if (!ZalneTia.isFirebaseAvailable()) {
                return;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            // The same collection name is built in loadPlayerStats and resetAllStats. Changing
            // ServerConfig.gameMode moves reads, writes and resets to another collection together.
            String collection = ServerConfig.gameMode + "_stats";
            String playerUUID = player.m_20148_().toString();

            Map<String, Long> increments = new HashMap<>();
            increments.put("kills", (long) deltaKills);
            increments.put("deaths", (long) deltaDeaths);

            Map<String, Object> baseIfCreate = new HashMap<>();
            baseIfCreate.put("username", player.m_7755_().getString());
            baseIfCreate.put("kills", 0);
            baseIfCreate.put("deaths", 0);
            baseIfCreate.put("kd", 0.0);
            baseIfCreate.put("lastModified", Instant.now().toString());

            boolean incOk = firestore.incrementFields(collection, playerUUID, increments, baseIfCreate);
            if (!incOk) {
                ZalneTia.LOGGER.warn("Failed atomic increment for gamemode stats on " + player.m_7755_().getString());
                return;
            }

            Optional<Map<String, Object>> after = firestore.readDocument(collection, playerUUID);
            if (after.isPresent()) {
                Map<String, Object> data = after.get();
                long kills = 0, deaths = 0;
                Object kObj = data.get("kills");
                Object dObj = data.get("deaths");
                if (kObj instanceof Number) kills = ((Number) kObj).longValue();
                if (dObj instanceof Number) deaths = ((Number) dObj).longValue();
                double kd = deaths == 0 ? (kills > 0 ? kills : 0.0) : ((double) kills) / deaths;

                Map<String, Object> kdUpdate = new HashMap<>();
                kdUpdate.put("username", player.m_7755_().getString());
                kdUpdate.put("kd", kd);
                kdUpdate.put("lastModified", Instant.now().toString());
                firestore.updateDocument(collection, playerUUID, kdUpdate);

                ZalneTia.LOGGER.info("Atomic gamemode stats for " + player.m_7755_().getString() + ": kills=" + kills + ", deaths=" + deaths + ", kd=" + kd);
            } else {
                ZalneTia.LOGGER.warn("Post-increment read failed for gamemode stats on " + player.m_7755_().getString());
            }
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error updating gamemode stats for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

}
