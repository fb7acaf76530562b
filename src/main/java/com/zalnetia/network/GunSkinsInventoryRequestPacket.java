/*
 * Answers a client's request for its gun and skin data on the server. From the player's stored
 * inventory it derives a sorted list of base gun ids, then for each gun fetches the selected skin
 * and owned skins from PlayerGunSkinsConfig and collects matching shop items from ServerConfig.
 * The images of those items are preloaded, fetched through ImageDownloadService with a fallback to
 * local files, and everything is sent back to the requester as a GunSkinsInventoryDataPacket. All
 * ids are reduced to the part after the first colon so that keys match across the maps.
 */
package com.zalnetia.network;

import com.zalnetia.ZalneTia;
import com.zalnetia.ServerConfig;
import com.zalnetia.playerevents.GunSkinSwapper;
import com.zalnetia.playerevents.PlayerGunSkinsConfig;
import com.zalnetia.playerevents.PlayerInventoryFirestore;
import com.zalnetia.shop.GunSkinShopItem;
import com.zalnetia.shop.ImageDownloadService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packet sent TO SERVER to request inventory data (extracting guns from player inventory)
 */
public class GunSkinsInventoryRequestPacket {
    /**
     * The request carries no payload, so encoding and decoding do nothing; the requester's
     * identity comes from the network context.
     */
    public GunSkinsInventoryRequestPacket() {
    }

    public GunSkinsInventoryRequestPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public static void handle(GunSkinsInventoryRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // With no sender there is nobody to reply to, so the work ends without sending
            // anything.
            if (player == null) return;
            
            String playerUUID = player.m_20148_().toString();
            ZalneTia.LOGGER.info("[GunSkinsInventoryRequest] Request from player: " + player.m_7755_().getString() + " (" + playerUUID + ")");
            
            // Load inventory from Firestore
            List<String> inventoryItems = PlayerInventoryFirestore.loadPlayerInventory(playerUUID);
            ZalneTia.LOGGER.info("[GunSkinsInventoryRequest] Player has " + inventoryItems.size() + " items in inventory");
            
            // Extract base gun IDs - deduplicate with a Set
            Set<String> baseGunSet = new HashSet<>();
            for (String itemId : inventoryItems) {
                String baseGunRaw = GunSkinSwapper.getBaseGunId(itemId);
                // Strip namespace to ensure consistent format (always base name, no namespace)
                String baseGunNoNs = stripNamespace(baseGunRaw);
                baseGunSet.add(baseGunNoNs);
            }
            
            List<String> availableGuns = new ArrayList<>(baseGunSet);
            // The sorted list drives the loop below and is also the gun order the client receives.
            Collections.sort(availableGuns); // Sort for consistent ordering
            ZalneTia.LOGGER.info("[GunSkinsInventoryRequest] Extracted " + availableGuns.size() + " base guns: " + availableGuns);
            
            // Get current skin for each gun, available skins for each gun, and all images
            Map<String, String> currentSkinPerGun = new HashMap<>();
            Map<String, List<String>> availableSkinsPerGun = new HashMap<>();
            Map<String, byte[]> skinImages = new HashMap<>();
            List<GunSkinShopItem> itemsToPreload = new ArrayList<>();
            
            for (String baseGunNoNs : availableGuns) {
                // Load current skin for this gun
                String currentSkinRaw = PlayerGunSkinsConfig.getGunSkin(playerUUID, baseGunNoNs);
                // With no stored selection, the gun's own id serves as its current skin; for
                // example, no entry for "desert_eagle" yields "desert_eagle".
                String currentSkin = currentSkinRaw != null ? stripNamespace(currentSkinRaw) : baseGunNoNs;
                currentSkinPerGun.put(baseGunNoNs, currentSkin);
                ZalneTia.LOGGER.info("[GunSkinsInventoryRequest] Gun '" + baseGunNoNs + "' - current skin: " + currentSkinPerGun.get(baseGunNoNs));
                
                // Load available skins for this gun
                List<String> skinsForGunRaw = PlayerGunSkinsConfig.getAvailableSkinsForGun(playerUUID, baseGunNoNs);
                // Strip namespaces from available skins - ensures consistency
                List<String> skinsForGun = new ArrayList<>();
                for (String skin : skinsForGunRaw) {
                    skinsForGun.add(stripNamespace(skin));
                }
                availableSkinsPerGun.put(baseGunNoNs, skinsForGun);
                ZalneTia.LOGGER.info("[GunSkinsInventoryRequest] Gun '" + baseGunNoNs + "' - available skins: " + skinsForGun.size() + " " + skinsForGun);
                
                // Collect items for preloading - compare with stripped namespaces
                for (GunSkinShopItem item : ServerConfig.gunSkinShopItems) {
                    String baseGunIdNoNs = stripNamespace(item.getBaseGunId());
                    String skinIdNoNs = stripNamespace(item.getSkinId());
                    
                    // Include skin if it belongs to this base gun OR player owns it
                    if (baseGunIdNoNs.equals(baseGunNoNs) || skinsForGun.contains(skinIdNoNs)) {
                        // An item that matches more than one gun is added only once; the check is
                        // a linear scan of the list collected so far.
                        if (!itemsToPreload.contains(item)) {
                            itemsToPreload.add(item);
                        }
                    }
                }
            }
            
            // Preload all images
            ImageDownloadService.preloadImages(itemsToPreload);
            
            // Prepare byte arrays for network
            for (GunSkinShopItem item : itemsToPreload) {
                String baseGunIdNoNs = stripNamespace(item.getBaseGunId());
                String skinIdNoNs = stripNamespace(item.getSkinId());
                String imageUrl = item.getImageUrl();
                
                byte[] imageData = ImageDownloadService.getImage(imageUrl, skinIdNoNs);
                // An empty array from getImage counts as no image and triggers the file fallback.
                if (imageData.length > 0) {
                    skinImages.put(skinIdNoNs, imageData);
                } else {
                    // Fallback to loading from file
                    String filePath = item.getImage();
                    if (filePath != null && !filePath.isEmpty()) {
                        try {
                            Path path = Paths.get(filePath);
                            if (Files.exists(path) && Files.isRegularFile(path)) {
                                byte[] bytes = Files.readAllBytes(path);
                                skinImages.put(skinIdNoNs, bytes);
                            }
                        } catch (Exception e) {
                            ZalneTia.LOGGER.warn("Failed to fallback to file for " + skinIdNoNs);
                        }
                    }
                }
                
                // Also ensure we have the base gun image
                if (!skinImages.containsKey(baseGunIdNoNs)) {
                    String defaultImagePath = item.getDefaultSkinImagePath();
                    byte[] baseGunImageData = ImageDownloadService.getImage(defaultImagePath, baseGunIdNoNs);
                    if (baseGunImageData.length > 0) {
                        skinImages.put(baseGunIdNoNs, baseGunImageData);
                    } else {
                        // Fallback to loading base gun from file
                        if (defaultImagePath != null && !defaultImagePath.isEmpty()) {
                            try {
                                Path path = Paths.get(defaultImagePath);
                                if (Files.exists(path) && Files.isRegularFile(path)) {
                                    byte[] bytes = Files.readAllBytes(path);
                                    skinImages.put(baseGunIdNoNs, bytes);
                                }
                            } catch (Exception e) {
                                ZalneTia.LOGGER.warn("Failed to fallback to base gun file for " + baseGunIdNoNs);
                            }
                        }
                    }
                }
            }
            
            ZalneTia.LOGGER.info("[GunSkinsInventoryRequest] Sending data for " + player.m_7755_().getString() + ": " + availableGuns.size() + " guns, " + skinImages.size() + " images, " + currentSkinPerGun.size() + " current skins, " + availableSkinsPerGun.size() + " skin lists");
            // The reply goes only to the player who sent the request.
            NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                    new GunSkinsInventoryDataPacket(availableGuns, currentSkinPerGun, availableSkinsPerGun, skinImages));
        });
        // The packet is marked handled immediately; the queued work, including the image loading,
        // runs later.
        ctx.setPacketHandled(true);
    }

    /**
     * Remove namespace prefix from full IDs to match PlayerGunSkinsConfig keys
     * Example: "modulargunsmod:desert_eagle" -> "desert_eagle"
     */
    private static String stripNamespace(String id) {
        // Only the first colon counts: "a:b:c" becomes "b:c", an id with no colon comes back
        // unchanged, and null passes through as null.
        if (id == null) return null;
        int idx = id.indexOf(":");
        return idx >= 0 ? id.substring(idx + 1) : id;
    }
}
