package com.zalnetia.playerevents;

import com.zalnetia.ZalneTia;
import com.zalnetia.ServerConfig;
import com.zalnetia.shop.GunSkinShopItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Utility class to manage gun skin swapping.
 * Provides centralized logic for swapping gun models based on configured skins.
 * Loads skin configurations from the Firebase database.
 */
public class GunSkinSwapper {
    
    // Map from skin ID to base gun ID (e.g., "eog_mfws:turkeywarden" -> "eog_mfws:eaglenine")
    private static final Map<String, String> SKIN_TO_BASE_MAP = new HashMap<>();

    // Build lookup maps on class load
    static {
        // Runs once, the first time the class is used, so ServerConfig.gunSkinShopItems must be
        // filled by then; later config changes need an explicit rebuildMappings call.
        rebuildMappings();
    }

    /**
     * Rebuild the skin mapping from ServerConfig.
     */
    public static void rebuildMappings() {
        // Clearing first drops skins that were removed from the config. If two shop items share a
        // skin ID, the later one wins.
        SKIN_TO_BASE_MAP.clear();
        
        for (GunSkinShopItem item : ServerConfig.gunSkinShopItems) {
            String skinId = item.getSkinId();
            String baseGunId = item.getBaseGunId();
            SKIN_TO_BASE_MAP.put(skinId, baseGunId);
        }
        
        // The size counts distinct skin IDs, not shop items.
        ZalneTia.LOGGER.info("Built gun skin mappings for " + SKIN_TO_BASE_MAP.size() + " total skin variants");
    }

    /**
     * Get the base gun ID for a given skin ID.
     * @param gunId The gun ID to check
     * @return The base gun ID if it's a skin, otherwise the original gun ID (case preserved)
     */
    public static String getBaseGunId(String gunId) {
        // null and empty IDs are returned unchanged, with no map lookup.
        if (gunId == null || gunId.isEmpty()) {
            return gunId;
        }
        // Check if it's a skin ID (use exact case matching)
        if (SKIN_TO_BASE_MAP.containsKey(gunId)) {
            // Example: "eog_mfws:turkeywarden" gives "eog_mfws:eaglenine". Matching is
            // case-sensitive.
            return SKIN_TO_BASE_MAP.get(gunId);
        }
        // Check if it's already a base gun ID (use exact case matching)
        for (String baseGunId : SKIN_TO_BASE_MAP.values()) {
            if (baseGunId.equals(gunId)) {
                return gunId;
            }
        }
        // A swapped gun carries its base's namespace and the skin ID, e.g. "eog_mfws:turkeywarden"
        // for the skin "turkeywarden" of "eog_mfws:eaglenine".
        String skinId = getGunName(gunId);
        String baseOfSkin = SKIN_TO_BASE_MAP.get(skinId);
        if (baseOfSkin != null && gunId.equals(baseOfSkin.split(":")[0] + ":" + skinId)) {
            return baseOfSkin;
        }
        // Not a registered gun - return as-is
        return gunId;
    }

    /**
     * Get the gun name from a gun ID (without namespace).
     * @param gunId The gun ID with namespace (e.g., "eog_mfws:eaglenine")
     * @return The gun name (e.g., "eaglenine")
     */
    private static String getGunName(String gunId) {
        // Example: "eog_mfws:eaglenine" gives "eaglenine"; an ID with no colon is returned
        // unchanged.
        if (gunId.contains(":")) {
            return gunId.split(":")[1];
        }
        return gunId;
    }

    /**
     * Check if a gun ID is a registered base gun in our config.
     * @param gunId The gun ID to check (preserves exact case)
     * @return true if this gun is in our config
     */
    public static boolean isRegisteredGun(String gunId) {
        // Use exact case matching against the base gun IDs
        // Only IDs that are the base of some configured skin count; callers holding a swapped gun
        // pass its getBaseGunId.
        return SKIN_TO_BASE_MAP.containsValue(gunId);
    }

    /**
     * Swap to the configured skin for a gun in a player's inventory.
     * Reads the player's gun skin configuration from Firestore and applies the chosen skin.
     *
     * @param player The player whose inventory to check
     * @param originalStack The original gun stack
     * @return true if the gun was swapped
     */
    public static boolean swapToConfiguredSkin(ServerPlayer player, ItemStack originalStack) {
        // Any exception is logged and reported as no swap, so one bad stack cannot stop
        // processInventory's loops.
        try {
            if (!originalStack.m_41782_()) {
                return false;
            }

            CompoundTag tag = originalStack.m_41783_();
            if (!tag.m_128425_("GunId", 8)) {
                return false;
            }
            String gunId = tag.m_128461_("GunId");
            
            // First check if this gun, or the gun a skin belongs to, is registered in our config
            String baseGunId = getBaseGunId(gunId);
            if (!isRegisteredGun(baseGunId)) {
                return false;
            }
            String gunName = getGunName(baseGunId);
            // The UUID string is the document key PlayerGunSkinsConfig reads, and each call here
            // does a fresh Firestore read.
            String playerUUID = player.m_20148_().toString();

            // Now read the player's Firestore configuration using config manager
            String configuredSkinSuffix = PlayerGunSkinsConfig.loadGunSkinsConfig(playerUUID).get(gunName);
            
            // A failed load throws, so null means "no entry". That and "default", in any case,
            // keep the base gun, and put a swapped gun back to it.
            if (configuredSkinSuffix == null || "default".equalsIgnoreCase(configuredSkinSuffix)) {
                if (gunId.equals(baseGunId)) {
                    return false; // Not configured, use default
                }
                tag.m_128359_("GunId", baseGunId);
                return true;
            }
            
            // Construct the target gun ID from the namespace and the configured skin
            // Format: namespace + ":" + configured skin
            String namespace = baseGunId.split(":")[0];
            // Example: base "eog_mfws:eaglenine" with suffix "turkeywarden" gives
            // "eog_mfws:turkeywarden". The namespace comes from the base ID because the stored
            // suffix has none.
            String targetGunId = namespace + ":" + configuredSkinSuffix;
            
            // Verify the player owns the configured skin in their inventory
            boolean ownsConfiguredSkin = PlayerInventoryAndFirebaseUtil.hasItemInInventory(playerUUID, configuredSkinSuffix);
            // Ownership is checked by the bare suffix on every swap, so a configured skin the
            // player no longer owns is ignored.
            if (!ownsConfiguredSkin) {
                return false;
            }
            
            // Only swap if the gunId is different from the target (don't swap if same)
            if (gunId.equals(targetGunId)) {
                return false; // Already using target skin
            }
            // Update the tag with the new gun ID
            tag.m_128359_("GunId", targetGunId);
            // The stack's tag was changed in place; the caller has to sync the inventory to the
            // client.
            return true;
        } catch (Exception e) {
            ZalneTia.LOGGER.error("[GunSkinSwapper.swapToConfiguredSkin] Error swapping gun skin for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Process all inventory slots for a player and swap guns to configured skins.
     *
     * @param player The player whose inventory to process
     */
    public static void processInventory(ServerPlayer player) {
        try {
            // Tracks whether anything changed, so the client sync below is sent at most once for
            // all three lists.
            boolean anySwapped = false;

            // Process main inventory
            for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                ItemStack stack = player.m_150109_().f_35974_.get(i);
                if (!stack.m_41619_()) {
                    boolean swapped = swapToConfiguredSkin(player, stack);
                    if (swapped) {
                        anySwapped = true;
                    }
                }
            }

            // Process armor
            for (int i = 0; i < player.m_150109_().f_35975_.size(); i++) {
                ItemStack stack = player.m_150109_().f_35975_.get(i);
                if (!stack.m_41619_()) {
                    boolean swapped = swapToConfiguredSkin(player, stack);
                    if (swapped) {
                        anySwapped = true;
                    }
                }
            }

            // Process offhand
            for (int i = 0; i < player.m_150109_().f_35976_.size(); i++) {
                ItemStack stack = player.m_150109_().f_35976_.get(i);
                if (!stack.m_41619_()) {
                    boolean swapped = swapToConfiguredSkin(player, stack);
                    if (swapped) {
                        anySwapped = true;
                    }
                }
            }

            // If any guns were swapped, we need to update the player's inventory display
            if (anySwapped) {
                // Simply send the inventory to client - the ItemStack changes should propagate
                player.f_36096_.m_38946_();
            }
        } catch (Exception e) {
            // Reached only for failures outside swapToConfiguredSkin, which catches its own.
            ZalneTia.LOGGER.error("Error processing inventory for " + player.m_7755_().getString() + ": " + e.getMessage(), e);
        }
    }

}
