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
 * The player's owned items: the "inventory" list field of the document users/<UUID string>.
 */
public class PlayerInventoryFirestore {
    private static final String USERS_COLLECTION = "users";
    private static final String INVENTORY_FIELD = "inventory";

    /**
     * Returns a new mutable list; empty when Firebase is unavailable, the player has no document
     * or the read fails.
     */
    public static List<String> loadPlayerInventory(String playerUUID) {
        List<String> items = new ArrayList<>();
        try {
            if (!ZalneTia.isFirebaseAvailable()) {
                ZalneTia.LOGGER.warn("Firebase not available, cannot load inventory for " + playerUUID);
                return items;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            Optional<Map<String, Object>> userData = firestore.readDocument(USERS_COLLECTION, playerUUID);
            if (userData.isPresent() && userData.get().get(INVENTORY_FIELD) instanceof List<?> list) {
                for (Object item : list) {
                    if (item != null) {
                        items.add(String.valueOf(item));
                    }
                }
            }
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error loading inventory for " + playerUUID + ": " + e.getMessage(), e);
        }
        return items;
    }

    public static boolean hasItem(String playerUUID, String itemId) {
        return loadPlayerInventory(playerUUID).contains(itemId);
    }

    public static boolean addItemToInventory(String playerUUID, String username, String itemId) {
        List<String> items = loadPlayerInventory(playerUUID);
        items.add(itemId);
        return saveInventory(playerUUID, username, items);
    }

    /**
     * Returns false, saving nothing, when the item is not in the inventory.
     */
    public static boolean removeItemFromInventory(String playerUUID, String username, String itemId) {
        List<String> items = loadPlayerInventory(playerUUID);
        if (!items.remove(itemId)) {
            ZalneTia.LOGGER.warn("Item " + itemId + " not found in inventory of " + playerUUID);
            return false;
        }
        return saveInventory(playerUUID, username, items);
    }

    public static boolean clearInventory(String playerUUID, String username) {
        return saveInventory(playerUUID, username, new ArrayList<>());
    }

    private static boolean saveInventory(String playerUUID, String username, List<String> items) {
        try {
            if (!ZalneTia.isFirebaseAvailable()) {
                ZalneTia.LOGGER.warn("Firebase not available, cannot save inventory for " + playerUUID);
                return false;
            }

            FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
            Map<String, Object> updates = new HashMap<>();
            updates.put(INVENTORY_FIELD, items);
            updates.put("username", username);
            updates.put("lastModified", Instant.now().toString());
            boolean success = firestore.updateDocument(USERS_COLLECTION, playerUUID, updates);
            ZalneTia.LOGGER.info((success ? "Saved" : "Failed to save") + " inventory for " + playerUUID + ": " + items.size() + " items");
            return success;
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Error saving inventory for " + playerUUID + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Display the player's inventory to them in chat.
     */
    public static void displayInventory(ServerPlayer player) {
        List<String> items = loadPlayerInventory(player.m_20148_().toString());
        if (items.isEmpty()) {
            player.m_213846_(Component.m_237113_("Your inventory is empty.").m_130940_(ChatFormatting.YELLOW));
            return;
        }
        player.m_213846_(Component.m_237113_("Your inventory (" + items.size() + " items):").m_130940_(ChatFormatting.GREEN));
        for (String item : items) {
            player.m_213846_(Component.m_237113_("  - " + item).m_130940_(ChatFormatting.GRAY));
        }
    }
}
