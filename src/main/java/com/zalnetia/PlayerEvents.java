package com.zalnetia;

import com.zalnetia.firebase.FirestoreUtil;
import com.zalnetia.network.DeathBCPacket;
import com.zalnetia.network.GetBCUrlPacket;
import com.zalnetia.network.ModValidationCheckPacket;
import com.zalnetia.network.NetworkHandler;
import com.zalnetia.network.StatsHUDConfigPacket;
import com.zalnetia.network.StatsUpdatePacket;
import com.zalnetia.playerevents.GunSkinSwapper;
import com.zalnetia.playerevents.PlayerGunSkinsConfig;
import com.zalnetia.playerevents.PlayerInventoryAndFirebaseUtil;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class PlayerEvents {
    // Despawn logging
    private static int disappearedBCCount = 0;
    /**
     * Expired BC is not logged item by item. Amounts build up in disappearedBCCount until at least
     * this many BC are pending, and then one loss record is written.
     */
    private static final int BC_DESPAWN_LOG_THRESHOLD = 50;

    // Bundling configuration for dropped BC from player deaths
    private static final int BUNDLED_DROP_THRESHOLD = 100; // BC amount above which dropping will bundle coins
    /**
     * Together these keep large death drops near 15 entities. Each bundle is worth at least 10 BC,
     * and larger drops use larger bundles.
     */
    private static final int MIN_BUNDLE_VALUE = 10;        // Minimum value per bundled entity when large drops occur
    private static final int TARGET_MAX_DROPS = 15;        // Aim to keep entity count low on large drops

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            String playerUUID = player.m_20148_().toString();

            ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " joined with UUID: " + playerUUID);

            // Request mod list from client for validation
            if (ServerConfig.modValidationEnabled) {
                NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new ModValidationCheckPacket());
                ZalneTia.LOGGER.info("Requested mod list from " + player.m_7755_().getString() + " for validation");
            }

            // Track session start for game_end event
            ZalneTia.trackSessionStart(player.m_20148_());

            // Track game_start event in GA4
            if (ZalneTia.isGA4Available()) {
                GA4Helper.trackGameStart(player.m_20148_(), ServerConfig.gameMode);
                ZalneTia.LOGGER.info("GA4: Tracked game_start for " + player.m_7755_().getString() + " in mode: " + ServerConfig.gameMode);
            }

            // Firebase data is handled here, before the stats and items below are sent, so those
            // packets come after it.
            if (ZalneTia.isFirebaseAvailable()) {
                // Handle all Firebase data and cleanup using PlayerInventoryAndFirebaseUtil
                PlayerInventoryAndFirebaseUtil.handlePlayerFirebaseData(player, playerUUID);
                
                // Load gun skins configuration from Firebase and process inventory
                try {
                    // A failure while loading or applying skins is logged and does not stop the
                    // rest of the join sequence.
                    Map<String, String> gunSkins = PlayerGunSkinsConfig.loadGunSkinsConfig(playerUUID);
                    ZalneTia.LOGGER.info("Loaded gun skins for " + player.m_7755_().getString() + ": " + 
                                        gunSkins.size() + " guns configured");
                    
                    // Apply configured skins to the player's inventory
                    GunSkinSwapper.processInventory(player);
                } catch (Exception e) {
                    ZalneTia.LOGGER.error("Error applying gun skins on join for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
                }
            }

            if (ServerConfig.showLobby) {
                player.m_213846_(Component.m_237113_("Use /lobby to get back to the lobby."));
            }

            // The HUD config is sent even when the HUD is disabled, while sendStatsToClient sends
            // nothing in that case.
            sendStatsHUDConfig(player);
            sendStatsToClient(player);

            sendGetBCUrl(player);

            giveShopAndSkinItems(player);
            
            // Update hologram leaderboard
            LeaderboardHologram.updateLeaderboard();
        }
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            String playerUUID = player.m_20148_().toString();

            ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " is leaving, updating Firebase data...");

            // Track game_end event in GA4 with session duration
            long sessionDuration = ZalneTia.trackSessionEnd(player.m_20148_());
            // Only a positive session duration is reported to GA4.
            if (ZalneTia.isGA4Available() && sessionDuration > 0) {
                GA4Helper.trackGameEnd(player.m_20148_(), ServerConfig.gameMode, sessionDuration);
                ZalneTia.LOGGER.info("GA4: Tracked game_end for " + player.m_7755_().getString() + " in mode: " + ServerConfig.gameMode + ", duration: " + sessionDuration + "s");
            }

            // Physical coins are turned back into virtual BC before the save, so coins carried in
            // the inventory are part of the stored balance. This runs even without Firebase.
            PlayerInventoryAndFirebaseUtil.autoDepositPhysicalBC(player);
            if (ZalneTia.isFirebaseAvailable()) {
                PlayerInventoryAndFirebaseUtil.updatePlayerBattleCoinDataAndCleanCache(player, playerUUID);
            } else {
                ZalneTia.LOGGER.info("Firebase not available, cannot save BC for player " + player.m_7755_().getString());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();

        // Auto deposit held BC first (physical items convert back to virtual BC)
        PlayerInventoryAndFirebaseUtil.autoDepositPhysicalBC(player);

        // Read after the auto-deposit so the balance includes any physical coins the player was
        // carrying.
        int bcBalance = PlayerInventoryAndFirebaseUtil.getPlayerBC(player);
        ZalneTia.LOGGER.info("BC balance at death for " + player.m_7755_().getString() + ": " + bcBalance);

        // Increment player deaths
        PlayerInventoryAndFirebaseUtil.incrementPlayerDeaths(player);

        // Track player_death event in GA4
        if (ZalneTia.isGA4Available()) {
            String deathCause = event.getSource().m_19385_();
            GA4Helper.trackPlayerDeath(player.m_20148_(), ServerConfig.gameMode, deathCause);
            ZalneTia.LOGGER.info("GA4: Tracked player_death for " + player.m_7755_().getString() + ", cause: " + deathCause + ", mode: " + ServerConfig.gameMode);
        }

        // Send updated stats to client
        sendStatsToClient(player);

        // If the killer is also a player, increment their kills
        if (event.getSource().m_7639_() instanceof ServerPlayer) {
            ServerPlayer killer = (ServerPlayer) event.getSource().m_7639_();
            PlayerInventoryAndFirebaseUtil.incrementPlayerKills(killer);

            // Track player_kill event in GA4
            if (ZalneTia.isGA4Available()) {
                String weaponType = "unknown";
                ItemStack mainHand = killer.m_21205_();
                if (!mainHand.m_41619_()) {
                    weaponType = mainHand.m_41720_().toString();
                }
                GA4Helper.trackPlayerKill(killer.m_20148_(), ServerConfig.gameMode, weaponType);
                ZalneTia.LOGGER.info("GA4: Tracked player_kill for " + killer.m_7755_().getString() + ", weapon: " + weaponType + ", mode: " + ServerConfig.gameMode);
            }

            sendStatsToClient(killer);
        }

        // --- DROPPING UPON DEATH ---
        // 1. Apply a 1 BC death tax
        int balanceBeforeTax = bcBalance;
        // The tax takes 1 BC only from a positive balance. A balance of 0 stays 0 and deathTax is
        // then 0.
        bcBalance = Math.max(0, bcBalance - 1);
        int deathTax = balanceBeforeTax - bcBalance;

        // 2. Calculate the final dropped amount on the updated balance
        int dropAmount = CoinDropCalculator.calculateSimpleCoinLoss(
            bcBalance,
            PlayerInventoryAndFirebaseUtil.getPlayerKills(player),
            PlayerInventoryAndFirebaseUtil.getPlayerDeaths(player)
        );
        // dropAmount was calculated with the deaths count already incremented for this death.
        ZalneTia.LOGGER.info("Calculated BC drop amount for " + player.m_7755_().getString() + ": " + dropAmount + " BC");
        
        // Ensure we don't try to drop more coins than the player has.
        int bcToDrop = Math.min(dropAmount, bcBalance);

        // Coins drop only when the lobby setting is on. Otherwise, or when bcToDrop is zero or
        // negative, the else branch sets it to 0, so finalBC is just the taxed balance and no
        // death_drop loss is tracked.
        if (ServerConfig.showLobby && bcToDrop > 0) {
            ZalneTia.LOGGER.info("Dropping " + bcToDrop + " BC for " + player.m_7755_().getString() + " upon death (balance: " + bcBalance + " BC).");

            // Bundled dropping to reduce entity count on large drops
            int bundleValue = 1;
            if (bcToDrop >= BUNDLED_DROP_THRESHOLD) {
                // Example: for 250 BC, ceil(250/15) = 17, which is above the minimum of 10, so
                // bundles are worth 17. For 120 BC, ceil(120/15) = 8 is raised to 10.
                int dynamicBundle = (int) Math.ceil(bcToDrop / (double) TARGET_MAX_DROPS);
                bundleValue = Math.max(MIN_BUNDLE_VALUE, dynamicBundle);
            }

            // Below 100 BC the bundle value is 1, so each coin becomes its own entity.
            int dropCount = (int) Math.ceil(bcToDrop / (double) bundleValue);
            // The remainder adds one extra BC to each of the first entities, so the values add up
            // exactly to bcToDrop. Example: 250 BC over 15 entities gives a base of 16 and a
            // remainder of 10, which means ten coins of 17 and five of 16.
            int baseValue = bcToDrop / dropCount;
            int remainder = bcToDrop % dropCount;

            ZalneTia.LOGGER.info("Bundled BC death drop for " + player.m_7755_().getString() + ": total=" + bcToDrop + ", entities=" + dropCount + ", baseValue=" + baseValue + ", remainder=" + remainder);

            for (int i = 0; i < dropCount; i++) {
                int coinValue = baseValue + (i < remainder ? 1 : 0);

                // Each entity is a single item whose worth is carried in bcValue. It is tagged
                // with its source and the dead player's UUID so the pickup can be tracked.
                ItemStack bcStack = new ItemStack(ModItems.BATTLE_COIN.get(), 1);
                CompoundTag bcTag = new CompoundTag();
                bcTag.m_128359_("coinSource", "player_death");
                bcTag.m_128359_("droppedBy", player.m_20148_().toString());
                bcTag.m_128405_("bcValue", coinValue);
                bcStack.m_41751_(bcTag);

                ItemEntity droppedItem = player.m_36176_(bcStack, true);
                if (droppedItem != null) {
                    ThreadLocalRandom random = ThreadLocalRandom.current();
                    // A small random velocity spreads the coins instead of stacking them in one
                    // spot. It is up to ±0.15 horizontally, with an upward push of 0.1 to 0.3.
                    double randomX = random.nextDouble(-0.15, 0.15);
                    double randomY = random.nextDouble(0.1, 0.3);
                    double randomZ = random.nextDouble(-0.15, 0.15);
                    droppedItem.m_20334_(randomX, randomY, randomZ);
                }
            }
        } else {
            bcToDrop = 0;
        }

        // 3. Finalize balance and send update to client
        int finalBC = bcBalance - bcToDrop;
        ZalneTia.LOGGER.info("Final BC after death adjustments for " + player.m_7755_().getString() + ": " + finalBC + " BC");

        // Track coin losses (death tax and dropped coins)
        if (deathTax > 0) {
            PlayerInventoryAndFirebaseUtil.trackCoinLoss(player, "death_tax", deathTax, "");
        }
        if (bcToDrop > 0) {
            PlayerInventoryAndFirebaseUtil.trackCoinLoss(player, "death_drop", bcToDrop, "");
        }

        // The balance is set locally even without Firebase. The save below happens only when
        // Firebase is available.
        PlayerInventoryAndFirebaseUtil.setPlayerBC(player, finalBC);
        if (ZalneTia.isFirebaseAvailable()) {
            PlayerInventoryAndFirebaseUtil.updatePlayerBattleCoinDataAndCleanCache(player, player.m_20148_().toString());
        }

        PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
        // The client receives the balance left after both the tax and the drop.
        NetworkHandler.INSTANCE.send(target, new DeathBCPacket(finalBC));
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        
        // Retrieve and update BC balance after respawn
        if (ZalneTia.isFirebaseAvailable()) {
            // Firebase data is reloaded on respawn, and the shop and gallery items are handed out
            // again if they are missing.
            PlayerInventoryAndFirebaseUtil.handlePlayerFirebaseData(player, player.m_20148_().toString());
        }
        
        giveShopAndSkinItems(player);

        sendStatsToClient(player);
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        ItemStack pickedStack = event.getItem().m_32055_();

        // If it's a Battle Coin, add its value and remove the item
        if (pickedStack.m_41720_() == ModItems.BATTLE_COIN.get()) {
            // The credited amount comes from the picked-up stack, so a bundled death drop adds its
            // full value in one pickup.
            int amount = PlayerInventoryAndFirebaseUtil.getPhysicalBCValue(pickedStack);
            
            // Get coin source info for tracking
            String coinSource = "unknown";
            String droppedBy = "";
            if (pickedStack.m_41782_()) {
                CompoundTag tag = pickedStack.m_41783_();
                // Tag type 8 is the NBT string type. A coin without these tags is tracked with
                // source "unknown" and an empty droppedBy.
                if (tag.m_128425_("coinSource", 8)) {
                    coinSource = tag.m_128461_("coinSource");
                }
                if (tag.m_128425_("droppedBy", 8)) {
                    droppedBy = tag.m_128461_("droppedBy");
                }
            }
            
            // Add the coin's value to the player's virtual BC balance.
            PlayerInventoryAndFirebaseUtil.addPlayerBC(player, amount);
            
            // Track the coin collection
            PlayerInventoryAndFirebaseUtil.trackCoinCollection(player, coinSource, droppedBy, amount);
            
            // Consume the picked-up coin item
            event.getItem().m_32055_().m_41764_(0);

            // The picked-up stack was set to zero above, so the coin never enters the inventory
            // and its value exists only in the virtual balance.
            player.m_213846_(Component.m_237113_("+" + amount + " BC").m_130940_(ChatFormatting.GOLD));
            ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " picked up " + amount 
                    + " BC from " + coinSource + 
                    (droppedBy.isEmpty() ? "" : " (dropped by: " + droppedBy + ")") + 
                    " (added to virtual balance)");
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Only handle main hand equipment changes
        if (event.getSlot() != EquipmentSlot.MAINHAND) {
            return;
        }
        
        // Only handle player events
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        
        ServerPlayer player = (ServerPlayer) event.getEntity();
        ItemStack newItem = event.getTo();
        
        // Skip if no new item
        if (newItem.m_41619_()) {
            return;
        }
        
        // Check if it's a TACZ gun
        String itemId = ForgeRegistries.ITEMS.getKey(newItem.m_41720_()).toString();
        // Only a modern kinetic gun that carries a tag is considered. Untagged stacks are skipped.
        if ("tacz:modern_kinetic_gun".equals(itemId) && newItem.m_41782_()) {
            CompoundTag tag = newItem.m_41783_();
            
            // Check if we've already checked this gun for skin swapping (avoid duplicates)
            if (tag.m_128471_("SkinSwapChecked")) {
                return;
            }
            
            // The checked flag is set whether or not the gun is registered or a swap happened, so
            // each stack is examined once. A stack without GunId is never marked and is checked
            // again on every equip.
            if (tag.m_128425_("GunId", 8)) {
                String gunId = tag.m_128461_("GunId");
                if (GunSkinSwapper.isRegisteredGun(GunSkinSwapper.getBaseGunId(gunId))) {
                    boolean swapped = GunSkinSwapper.swapToConfiguredSkin(player, newItem);
                    if (swapped) {
                        // Force an update of the player's held item to refresh the model
                        player.m_21008_(InteractionHand.MAIN_HAND, newItem);
                    }
                }
                // Mark as checked to avoid processing the same gun multiple times
                tag.m_128379_("SkinSwapChecked", true);
            }
        }
    }

    // Helper method to send stats to the client
    private static void sendStatsToClient(ServerPlayer player) {
        // When the HUD is off, no stats packet is sent at all.
        if (!ServerConfig.showStatsHUD) {
            // Don't send stats if HUD is disabled
            return;
        }

        // Get local player stats
        int kills = PlayerInventoryAndFirebaseUtil.getPlayerKills(player);
        int deaths = PlayerInventoryAndFirebaseUtil.getPlayerDeaths(player);
        
        // Send to client
        PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
        NetworkHandler.INSTANCE.send(target, new StatsUpdatePacket(kills, deaths));
    }

    private static void sendStatsHUDConfig(ServerPlayer player) {
        PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
        NetworkHandler.INSTANCE.send(target, new StatsHUDConfigPacket(ServerConfig.showStatsHUD));
    }

    private static void sendGetBCUrl(ServerPlayer player) {
        PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
        NetworkHandler.INSTANCE.send(target, new GetBCUrlPacket(ServerConfig.getBCUrl));
    }

    private static void giveShopAndSkinItems(ServerPlayer player) {
        boolean hasShopItem = false;
        boolean hasSkinItem = false;

        // Scans the inventory list once, stopping as soon as both items have been seen.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() == ModItems.REDZONE_SHOP.get()) {
                hasShopItem = true;
            }
            if (stack.m_41720_() == ModItems.SKIN_GALLERY.get()) {
                hasSkinItem = true;
            }
            
            // Exit early if both items are found
            if (hasShopItem && hasSkinItem) {
                break;
            }
        }

        // Give the item if the player doesn't have one
        if (!hasShopItem) {
            ItemStack shopItem = new ItemStack(ModItems.REDZONE_SHOP.get(), 1);
            // If the item cannot be added to the inventory, it is dropped at the player instead.
            if (!player.m_150109_().m_36054_(shopItem)) {
                player.m_36176_(shopItem, false);
            }
        }
        
        // Give the skin gallery item if the player doesn't have one
        if (!hasSkinItem) {
            ItemStack skinItem = new ItemStack(ModItems.SKIN_GALLERY.get(), 1);
            if (!player.m_150109_().m_36054_(skinItem)) {
                player.m_36176_(skinItem, false);
            }
        }
    }

    /**
     * Handle item toss events to track who dropped BC
     */
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        // A toss from the creative inventory also fires on the client, with a client player.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemEntity itemEntity = event.getEntity();
        ItemStack itemStack = itemEntity.m_32055_();        // Check if it's a BC item by checking if it's the BATTLE_COIN item
        if (itemStack.m_41720_() == ModItems.BATTLE_COIN.get()) {
            // Tag the NBT with the player who dropped this BC
            CompoundTag bcTag = itemStack.m_41784_();
            // Tossing overwrites any earlier source and dropper, so a coin is attributed to the
            // last player who threw it.
            bcTag.m_128359_("droppedBy", player.m_20148_().toString());
            bcTag.m_128359_("coinSource", "player_drop");
            itemStack.m_41751_(bcTag);
            
            ZalneTia.LOGGER.info("[here] Player " + player.m_7755_().getString() + 
                    " dropped " + PlayerInventoryAndFirebaseUtil.getPhysicalBCValue(itemStack) + 
                    " BC (tagged with UUID)");
        }
    }

    /**
     * Handle item expiration/disappearance events for BC items
     */
    @SubscribeEvent
    public static void onItemExpire(ItemExpireEvent event) {
        ItemEntity itemEntity = event.getEntity();
        ItemStack itemStack = itemEntity.m_32055_();
        
        // Check if it's a BC item by checking if it's the BATTLE_COIN item
        if (itemStack.m_41720_() == ModItems.BATTLE_COIN.get()) {
            int amount = PlayerInventoryAndFirebaseUtil.getPhysicalBCValue(itemStack);
            // The counter is static and shared by the whole process. It sums expirations across
            // all players and resets only when a batch is taken for logging.
            disappearedBCCount += amount;
            
            ZalneTia.LOGGER.info("BC item expired/disappeared: " + amount + " BC (total disappeared: " + disappearedBCCount + ")");
            
            // If we've accumulated enough disappeared BC, log a loss event
            if (disappearedBCCount >= BC_DESPAWN_LOG_THRESHOLD) {
                int amountToLog = disappearedBCCount;
                // The counter is cleared before the write. The next batch therefore starts from
                // zero whether the write succeeds, fails, or is skipped because Firebase is
                // unavailable.
                disappearedBCCount = 0;
                
                // Log the loss event to Firebase
                if (ZalneTia.isFirebaseAvailable()) {
                    try {
                        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
                        Map<String, Object> eventData = new HashMap<>();
                        
                        // Despawned coins have no owner, so the record is attributed to SYSTEM.
                        eventData.put("playerUUID", "SYSTEM"); // Attribute to system
                        eventData.put("gameMode", ServerConfig.gameMode);
                        eventData.put("timestamp", Instant.now().toString());
                        eventData.put("eventKind", "loss");
                        eventData.put("source", "bc_despawn");
                        eventData.put("context", "Items disappeared from world");
                        eventData.put("amount", amountToLog);
                        eventData.put("id", null);
                        
                        String documentId = firestore.createDocument("bc_activities", eventData);
                        // A null document id is not reported as a logged event.
                        if (documentId != null) {
                            ZalneTia.LOGGER.info("Logged BC despawn event: " + amountToLog + " BC disappeared from world");
                        }
                    } catch (Exception e) {
                        ZalneTia.LOGGER.error("Error logging BC despawn event: " + e.getMessage(), e);
                    }
                }
            }
        }
    }
}
