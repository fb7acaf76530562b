/*
 * Client-side entry points that turn server data into the shop and gun skin screens. For shop
 * data, textures recorded by the previous call are released first. Each item's image bytes are
 * then decoded into a DynamicTexture registered under a zalnetia:dynamic/shop path. The resulting
 * map from skinId to location goes to ShopUI, which is either updated or opened. The static
 * dynamicTextures map is the only state kept between calls, and only the shop path uses it. Gun
 * skin inventory data is decoded the same way into a per-call map, and the remaining handlers
 * delegate directly.
 */
package com.zalnetia.network;

import com.mojang.blaze3d.platform.NativeImage;
import com.zalnetia.ZalneTia;
import com.zalnetia.clients.ClientItemHelper;
import com.zalnetia.clients.GunSkinsScreen;
import com.zalnetia.clients.ShopUI;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side packet handler for all network packets.
 * Only loaded on client side.
 */
@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {
    
    /**
     * Global map to hold dynamic textures across UI updates
     */
    private static final Map<String, ResourceLocation> dynamicTextures = new HashMap<>();
    
    /**
     * Handle GunShopDataPacket on client side
     */
    public static void handleGunShopData(int bcBalance, List<GunShopDataPacket.Item> items) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client instance nothing happens, and textures from the previous shop update stay
        // registered.
        if (mc != null) {
            // Unregister old dynamic textures
            for (Map.Entry<String, ResourceLocation> entry : dynamicTextures.entrySet()) {
                // Each location stored by the previous shop update is passed to m_118513_, and the
                // map is then cleared, so only this update's textures are tracked.
                mc.m_91097_().m_118513_(entry.getValue());
            }
            dynamicTextures.clear();
            
            // Register new dynamic textures from binary data
            for (GunShopDataPacket.Item item : items) {
                // Items with null or empty image data get no texture and no map entry.
                if (item.imageData != null && item.imageData.length > 0) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(item.imageData);
                        NativeImage nativeImage = NativeImage.m_85058_(bais);
                        DynamicTexture dynamicTexture = new DynamicTexture(nativeImage);
                        // The ':' is replaced because a ResourceLocation path may not contain it;
                        // skinId "pistol:gold" becomes zalnetia:dynamic/shop/pistol_gold.
                        ResourceLocation texLocation = new ResourceLocation("zalnetia", "dynamic/shop/" + item.skinId.replace(":", "_"));
                        mc.m_91097_().m_118495_(texLocation, dynamicTexture);
                        dynamicTextures.put(item.skinId, texLocation);
                        ZalneTia.LOGGER.info("[ClientPacketHandler] Registered dynamic texture for " + item.skinId + " as " + texLocation);
                    } catch (Exception e) {
                        ZalneTia.LOGGER.error("[ClientPacketHandler] Failed to create texture for " + item.skinId, e);
                    }
                }
            }
            
            // When f_91080_ is a ShopUI, the static ShopUI.updateData receives the new balance,
            // items and textures; otherwise a new ShopUI built from them is passed to m_91152_.
            if (mc.f_91080_ instanceof ShopUI) {
                // Update existing UI with new data and textures
                ShopUI.updateData(bcBalance, items, dynamicTextures);
            } else if (mc.f_91080_ instanceof ShopUI) {
                // Update existing UI with new textures
                ShopUI.updateData(bcBalance, items, dynamicTextures);
            } else {
                // Open new UI
                mc.m_91152_(new ShopUI(bcBalance, items, dynamicTextures));
            }
        }
    }
    
    /**
     * Handle GunShopPurchaseResultPacket on client side
     */
    public static void handleGunShopPurchaseResult(GunShopPurchaseResultPacket msg) {
        ShopUI.handlePurchaseResult(msg);
    }
    
    /**
     * Handle GunSkinsInventoryPacket on client side
     */
    public static void handleGunSkinsInventoryData(List<String> availableGuns, Map<String, String> currentSkinPerGun, Map<String, List<String>> availableSkinsPerGun, Map<String, byte[]> skinImages) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        
        // Register dynamic textures for skin images
        Map<String, ResourceLocation> skinTextures = new HashMap<>();
        // These textures go into a map local to this call, not into dynamicTextures, so the
        // release step in handleGunShopData does not touch them.
        for (Map.Entry<String, byte[]> entry : skinImages.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length > 0) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(entry.getValue());
                    NativeImage nativeImage = NativeImage.m_85058_(bais);
                    DynamicTexture dynamicTexture = new DynamicTexture(nativeImage);
                    // Same ':' to '_' rewrite as the shop path, but under dynamic/gunskins.
                    ResourceLocation texLocation = new ResourceLocation("zalnetia", "dynamic/gunskins/" + entry.getKey().replace(":", "_"));
                    mc.m_91097_().m_118495_(texLocation, dynamicTexture);
                    skinTextures.put(entry.getKey(), texLocation);
                } catch (Exception e) {
                    ZalneTia.LOGGER.error("Failed to create texture for " + entry.getKey(), e);
                }
            }
        }
        
        // Update existing GunSkinsScreen
        if (mc.f_91080_ instanceof GunSkinsScreen screen) {
            screen.populateFromServer(availableGuns, currentSkinPerGun, availableSkinsPerGun, skinTextures);
        }
    }
    
    /**
     * Handle OpenShopPacket on client side
     */
    public static void handleOpenShop(OpenShopPacket msg) {
        ClientItemHelper.openShop();
    }
}
