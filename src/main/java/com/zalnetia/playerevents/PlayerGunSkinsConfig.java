package com.zalnetia.playerevents;

import com.zalnetia.ZalneTia;
import com.zalnetia.firebase.FirestoreUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manages gun skin configurations for players.
 * Stores data in Firebase database under the user's document.
 * Each player can configure which skin variant of each gun they want to use.
 */
public class PlayerGunSkinsConfig {
    /**
     * Each player's data is the document users/<UUID string>; gun skins are one map field in it.
     */
    private static final String USERS_COLLECTION = "users";
    private static final String GUN_SKINS_FIELD = "gunSkins";

    /**
     * Load a player's gun skin configuration from Firebase.
     * If the configuration doesn't exist, returns an empty map (all default skins).
     *
     * @param playerUUID The player's UUID
     * @return Map of gun ID (without namespace) to skin suffix
     */
    public static Map<String, String> loadGunSkinsConfig(String playerUUID) {
        // Every path returns a new mutable HashMap, so setGunSkin and removeGunSkin can edit the
        // result and save it back.
        try {
            // When Firebase is unavailable, callers get the same result as for a player with no
            // skins: an empty map.
            if (!ZalneTia.isFirebaseAvailable()) {
                ZalneTia.LOGGER.warn("Firebase not available, cannot load gun skins for " + playerUUID);
                return new HashMap<>();
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            Optional<Map<String, Object>> userData = firestore.readDocument(USERS_COLLECTION, playerUUID);

            if (userData.isPresent()) {
                Map<String, Object> data = userData.get();
                Object gunSkinsObj = data.get(GUN_SKINS_FIELD);

                // A missing field, or one that is not a map, falls through to the empty result.
                if (gunSkinsObj instanceof Map) {
                    // Convert from Firestore format to our config format
                    Map<String, String> gunSkins = new HashMap<>();
                    Map<String, Object> rawMap = (Map<String, Object>) gunSkinsObj;

                    for (Map.Entry<String, Object> entry : rawMap.entrySet()) {
                        // Non-string values are turned into text, and a null value becomes "null".
                        gunSkins.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }

                    ZalneTia.LOGGER.info("Loaded gun skins config for " + playerUUID + ": " + gunSkins.size() + " guns configured");
                    return gunSkins;
                }
            }

            // Return empty map if no config exists yet
            ZalneTia.LOGGER.info("No gun skins config found for " + playerUUID + ", returning empty map");
            return new HashMap<>();

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error loading gun skins config for " + playerUUID + ": " + e.getMessage(), e);
            // A failure is passed on, so setGunSkin and removeGunSkin never save over the stored
            // skins after a failed read.
            throw new RuntimeException("Error loading gun skins config: " + e.getMessage(), e);
        }
    }

    /**
     * Save a player's gun skin configuration to Firebase.
     *
     * @param playerUUID The player's UUID
     * @param gunSkins Map of gun ID (without namespace) to skin suffix
     * @return true if successful, false otherwise
     */
    public static boolean saveGunSkinsConfig(String playerUUID, Map<String, String> gunSkins) {
        try {
            if (!ZalneTia.isFirebaseAvailable()) {
                ZalneTia.LOGGER.warn("Firebase not available, cannot save gun skins for " + playerUUID);
                return false;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            Map<String, Object> updates = new HashMap<>();
            // Every caller passes the full map, loaded and then edited, not just the changed gun.
            updates.put(GUN_SKINS_FIELD, gunSkins);
            // Instant.toString gives ISO-8601 text in UTC.
            updates.put("lastModified", Instant.now().toString());

            boolean success = firestore.updateDocument(USERS_COLLECTION, playerUUID, updates);

            if (success) {
                ZalneTia.LOGGER.info("Saved gun skins config for " + playerUUID + ": " + gunSkins.size() + " guns configured");
            } else {
                ZalneTia.LOGGER.warn("Failed to save gun skins config for " + playerUUID);
            }

            return success;

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error saving gun skins config for " + playerUUID + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Set a specific gun's skin for a player.
     *
     * @param playerUUID The player's UUID
     * @param gunId The gun ID (just the gun name, not full ID)
     * @param skinId The skin ID to use
     * @return true if successful
     */
    public static boolean setGunSkin(String playerUUID, String gunId, String skinId) {
        try {
            Map<String, String> gunSkins = loadGunSkinsConfig(playerUUID);
            // put replaces any earlier skin for this gun; the key is the bare gun name, such as
            // "eaglenine".
            gunSkins.put(gunId, skinId);
            return saveGunSkinsConfig(playerUUID, gunSkins);

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error setting gun skin for " + playerUUID + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Set a gun skin with inventory validation.
     * Checks if the player owns the skin in their inventory before equipping.
     *
     * @param playerUUID The player's UUID
     * @param gunId The gun ID
     * @param skinId The skin ID to equip
     * @return true if successfully equipped, false if player doesn't own the skin
     */
    public static boolean setGunSkinWithValidation(String playerUUID, String gunId, String skinId) {
        try {
            // If setting to default, no inventory check needed
            if ("default".equalsIgnoreCase(skinId)) {
                // "default", in any case, clears the entry; this returns false if no entry
                // existed.
                return removeGunSkin(playerUUID, gunId);
            }

            // Check if player owns this skin in their inventory
            if (!PlayerInventoryAndFirebaseUtil.hasItemInInventory(playerUUID, skinId)) {
                ZalneTia.LOGGER.warn("Player " + playerUUID + " tried to equip skin '" + skinId + "' but doesn't own it");
                return false;
            }

            // Player owns it, proceed with equipping
            return setGunSkin(playerUUID, gunId, skinId);

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error setting gun skin with validation for " + playerUUID + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Get available skins for a specific gun that the player owns.
     *
     * @param playerUUID The player's UUID
     * @param gunId The gun ID (e.g., "eaglenine")
     * @return List of skin IDs the player owns for this gun
     */
    public static List<String> getAvailableSkinsForGun(String playerUUID, String gunId) {
        try {
            List<String> inventory = PlayerInventoryAndFirebaseUtil.getPlayerInventoryList(playerUUID);
            List<String> availableSkins = new ArrayList<>();

            // Find all items in inventory that start with the gun ID followed by "_"
            for (String itemId : inventory) {
                // The "_" makes the match need a suffix: for "eaglenine", "eaglenine_x" matches
                // but plain "eaglenine" does not.
                if (itemId.startsWith(gunId + "_")) {
                    availableSkins.add(itemId);
                }
            }

            return availableSkins;

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error getting available skins for " + playerUUID + ": " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Get the skin suffix for a specific gun.
     *
     * @param playerUUID The player's UUID
     * @param gunId The gun ID (just the gun name, not full ID)
     * @return The skin suffix, or null if not configured or loading failed
     */
    public static String getGunSkin(String playerUUID, String gunId) {
        try {
            Map<String, String> gunSkins = loadGunSkinsConfig(playerUUID);
            // Each call is a fresh Firestore read; nothing is cached here.
            return gunSkins.get(gunId);

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error getting gun skin for " + playerUUID + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Remove (reset to default) a gun's skin.
     *
     * @param playerUUID The player's UUID
     * @param gunId The gun ID (just the gun name, not full ID)
     * @return true if successful
     */
    public static boolean removeGunSkin(String playerUUID, String gunId) {
        try {
            Map<String, String> gunSkins = loadGunSkinsConfig(playerUUID);
            // Removing a gun that has no entry counts as failure, and nothing is saved.
            boolean removed = gunSkins.remove(gunId) != null;
            if (removed) {
                return saveGunSkinsConfig(playerUUID, gunSkins);
            } else {
                ZalneTia.LOGGER.warn("Gun " + gunId + " not found in config for " + playerUUID);
                return false;
            }

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error removing gun skin for " + playerUUID + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Clear all gun skin configurations for a player (reset all to default).
     *
     * @param playerUUID The player's UUID
     * @return true if successful
     */
    public static boolean clearAllGunSkins(String playerUUID) {
        try {
            // Saves an empty map instead of deleting the field; a later load returns an empty map
            // either way.
            return saveGunSkinsConfig(playerUUID, new HashMap<>());

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error clearing gun skins for " + playerUUID + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Check if a player has a configured skin for a gun.
     *
     * @param playerUUID The player's UUID
     * @param gunId The gun ID
     * @return true if a skin is configured for this gun
     */
    public static boolean hasGunSkin(String playerUUID, String gunId) {
        try {
            Map<String, String> gunSkins = loadGunSkinsConfig(playerUUID);
            // Returns true even when the stored value is "default".
            return gunSkins.containsKey(gunId);

        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error checking gun skin for " + playerUUID + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Get all configured gun skins for a player.
     *
     * @param playerUUID The player's UUID
     * @return Map of gun ID to skin suffix
     */
    public static Map<String, String> getAllGunSkins(String playerUUID) {
        // Returns the same editable new map as loadGunSkinsConfig; changes persist only if saved.
        return loadGunSkinsConfig(playerUUID);
    }

    /**
     * Display the player's gun skins to them in chat.
     */
    public static void displayGunSkins(ServerPlayer player) {
        try {
            String playerUUID = player.m_20148_().toString();
            Map<String, String> gunSkins = loadGunSkinsConfig(playerUUID);

            if (gunSkins.isEmpty()) {
                player.m_213846_(Component.m_237113_("You have no custom gun skins configured.")
                    .m_130940_(ChatFormatting.YELLOW));
            } else {
                player.m_213846_(Component.m_237113_("Your gun skins (" + gunSkins.size() + " guns configured):")
                    .m_130940_(ChatFormatting.GREEN));
                
                for (Map.Entry<String, String> entry : gunSkins.entrySet()) {
                    player.m_213846_(Component.m_237113_("  - " + entry.getKey() + " \u2192 " + entry.getValue())
                        .m_130940_(ChatFormatting.GRAY));
                }
            }
        } catch (Exception e) {
            player.m_213846_(Component.m_237113_("Error loading gun skins: " + e.getMessage())
                .m_130940_(ChatFormatting.RED));
            ZalneTia.LOGGER.error("Error displaying gun skins for player: " + e.getMessage(), e);
        }
    }

    /**
     * Set a gun skin (server-side) with feedback to player.
     */
    public static boolean setGunSkin(ServerPlayer player, String gunId, String skinId) {
        String playerUUID = player.m_20148_().toString();
        boolean success;
        // Here "default" is stored as a literal value instead of being removed;
        // swapToConfiguredSkin treats the two cases the same way.
        if ("default".equalsIgnoreCase(skinId)) {
            success = setGunSkin(playerUUID, gunId, skinId);
        } else {
            success = setGunSkinWithValidation(playerUUID, gunId, skinId);
        }
        if (success) {
            player.m_213846_(Component.m_237113_("Gun skin updated: " + gunId + " \u2192 " + skinId)
                .m_130940_(ChatFormatting.GREEN));
        } else {
            player.m_213846_(Component.m_237113_("Failed to update gun skin")
                .m_130940_(ChatFormatting.RED));
        }
        return success;
    }

    /**
     * Remove (reset to default) gun skin (server-side) with feedback to player.
     */
    public static boolean removeGunSkin(ServerPlayer player, String gunId) {
        String playerUUID = player.m_20148_().toString();
        // The failure message also covers the case where no skin was set for this gun.
        boolean success = removeGunSkin(playerUUID, gunId);
        if (success) {
            player.m_213846_(Component.m_237113_("Gun skin reset to default: " + gunId)
                .m_130940_(ChatFormatting.YELLOW));
        } else {
            player.m_213846_(Component.m_237113_("Failed to reset gun skin or skin not found")
                .m_130940_(ChatFormatting.RED));
        }
        return success;
    }
}
