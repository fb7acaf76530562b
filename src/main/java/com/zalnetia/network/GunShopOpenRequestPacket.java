/*
 * Server-side handling of an empty request: handle builds the requesting player's shop and sends
 * it back as a GunShopDataPacket. The balance comes from PlayerInventoryAndFirebaseUtil. Each gun
 * skin from GunSkinShopService gets an ownership flag from PlayerInventoryFirestore and image
 * bytes from its URL through ImageDownloadService, falling back to a local file. Merchandise from
 * ServerConfig follows, with URL images only and never marked owned, so gun skins always come
 * before merchandise in the sent list.
 */
package com.zalnetia.network;

import com.zalnetia.ZalneTia;
import com.zalnetia.ServerConfig;
import com.zalnetia.playerevents.PlayerInventoryAndFirebaseUtil;
import com.zalnetia.playerevents.PlayerInventoryFirestore;
import com.zalnetia.shop.GunSkinShopItem;
import com.zalnetia.shop.GunSkinShopService;
import com.zalnetia.shop.ImageDownloadService;
import com.zalnetia.shop.MerchandiseShopItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sent from client (when opening the shop) to the server telling it to build & send
 * the player's shop data (BC balance + available gun skin and merchandise items + ownership).
 */
public class GunShopOpenRequestPacket {
    public GunShopOpenRequestPacket() {}

    /**
     * Nothing is read because toBytes writes nothing; the arrival of the packet is the whole
     * message.
     */
    public GunShopOpenRequestPacket(FriendlyByteBuf buf) {}

    public void toBytes(FriendlyByteBuf buf) {}

    public static void handle(GunShopOpenRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Without a sending player there is no one to reply to, so the request is dropped.
            if (player == null) return;

            // Gather data
            int bcBalance = PlayerInventoryAndFirebaseUtil.getPlayerBC(player);
            // This string from m_20148_ is the key for every ownership lookup below.
            String playerUUID = player.m_20148_().toString();

            // Build item list with images
            List<GunShopDataPacket.Item> items = new ArrayList<>();
            for (GunSkinShopItem entry : GunSkinShopService.listItems()) {
                boolean owned = PlayerInventoryFirestore.hasItem(playerUUID, entry.getSkinId());
                // Starting from an empty array keeps imageData non-null when both sources fail,
                // which GunShopDataPacket.toBytes requires.
                byte[] imageData = new byte[0];
                
                // First try to load image from URL
                if (entry.getImageUrl() != null && !entry.getImageUrl().isEmpty()) {
                    imageData = ImageDownloadService.getImage(entry.getImageUrl(), entry.getSkinId());
                    // A zero-length result from getImage counts as a failed download and triggers
                    // the file fallback below.
                    if (imageData.length > 0) {
                        ZalneTia.LOGGER.info("[GunShop] Loaded image from URL for " + entry.getDisplayName() + " (" + imageData.length + " bytes)");
                    } else {
                        ZalneTia.LOGGER.warn("[GunShop] Failed to load image from URL: " + entry.getImageUrl());
                    }
                }
                
                // Fallback: try reading from file if URL didn't work
                if (imageData.length == 0) {
                    String imagePath = entry.getImage();
                    if (imagePath != null && !imagePath.isEmpty()) {
                        try {
                            Path path = Paths.get(imagePath);
                            // A missing path, or one that is not a regular file, logs a warning
                            // and leaves the array empty.
                            if (Files.exists(path) && Files.isRegularFile(path)) {
                                imageData = Files.readAllBytes(path);
                                ZalneTia.LOGGER.info("[GunShop] Loaded image from file for " + entry.getDisplayName() + " from " + imagePath + " (" + imageData.length + " bytes)");
                            } else {
                                ZalneTia.LOGGER.warn("[GunShop] Image file not found: " + imagePath + " for item " + entry.getDisplayName());
                            }
                        } catch (IOException e) {
                            // A read failure is logged, and the item is still listed without an
                            // image.
                            ZalneTia.LOGGER.error("[GunShop] Failed to load image: " + imagePath, e);
                        }
                    }
                }
                
                // The file path is sent as image even when the bytes came from the URL.
                items.add(new GunShopDataPacket.Item(
                        entry.getBaseGunId(),
                        entry.getSkinId(),
                        entry.getDisplayName(),
                        entry.getImage(),
                        imageData,
                        entry.getPriceBC(),
                        owned,
                        GunShopDataPacket.ItemType.GUN_SKIN,
                        ""  // No view URL for gun skins
                ));
            }
            
            // Add merchandise items
            for (MerchandiseShopItem merchItem : ServerConfig.merchandiseShopItems) {
                // Merchandise is never marked as owned
                boolean owned = false;
                
                // Load image
                byte[] imageData = new byte[0];
                // Merchandise has no file fallback, so a failed URL leaves it with an empty image.
                if (merchItem.getImageUrl() != null && !merchItem.getImageUrl().isEmpty()) {
                    imageData = ImageDownloadService.getImage(merchItem.getImageUrl(), merchItem.getId());
                    if (imageData.length > 0) {
                        ZalneTia.LOGGER.info("[GunShop] Loaded merchandise image from URL for " + merchItem.getDisplayName() + " (" + imageData.length + " bytes)");
                    } else {
                        ZalneTia.LOGGER.warn("[GunShop] Failed to load merchandise image from URL: " + merchItem.getImageUrl());
                    }
                }
                
                // Merchandise sends its id as skinId, empty strings for baseGunId and image, and
                // its own viewUrl.
                items.add(new GunShopDataPacket.Item(
                        "",  // No base gun for merchandise
                        merchItem.getId(),
                        merchItem.getDisplayName(),
                        "",  // No file path for merchandise
                        imageData,
                        merchItem.getPriceBC(),
                        owned,
                        GunShopDataPacket.ItemType.MERCHANDISE,
                        merchItem.getViewUrl()
                ));
            }

            GunShopDataPacket data = new GunShopDataPacket(bcBalance, items);
            ZalneTia.LOGGER.info("Sending shop data to " + player.m_7755_().getString() + " items=" + items.size());
            // The reply goes only to the player who sent the request.
            NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), data);
        });
        ctx.setPacketHandled(true);
    }
}
