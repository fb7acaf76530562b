/*
 * Carries a player's gun and skin listing to the client: the gun list, the chosen skin per gun,
 * the owned skins per gun, and raw image bytes keyed by skin id. toBytes writes four sections,
 * each a count followed by its entries, and the buffer constructor reads them back in the same
 * order into fresh collections. On the client, handle passes the four collections to a handler
 * method that it looks up by name.
 */
package com.zalnetia.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent TO CLIENT with inventory data (guns and skin images)
 */
public class GunSkinsInventoryDataPacket {
    /**
     * The constructor stores the passed references without copying, so these are the caller's own
     * collections until encoding.
     */
    private final List<String> availableGuns;
    private final Map<String, String> currentSkinPerGun; // gunId -> current skinId
    private final Map<String, List<String>> availableSkinsPerGun; // gunId -> list of available skins
    private final Map<String, byte[]> skinImages; // skinId -> image bytes

    public GunSkinsInventoryDataPacket(List<String> availableGuns, Map<String, String> currentSkinPerGun, 
                                       Map<String, List<String>> availableSkinsPerGun, 
                                       Map<String, byte[]> skinImages) {
        this.availableGuns = availableGuns;
        this.currentSkinPerGun = currentSkinPerGun;
        this.availableSkinsPerGun = availableSkinsPerGun;
        this.skinImages = skinImages;
    }

    /**
     * Reads the four sections in the order toBytes wrote them, and each count also sizes the new
     * collection up front. If a map section repeats a key, only the last value read is kept.
     */
    public GunSkinsInventoryDataPacket(FriendlyByteBuf buf) {
        // Read available guns list
        int gunCount = buf.m_130242_();
        this.availableGuns = new ArrayList<>(gunCount);
        for (int i = 0; i < gunCount; i++) {
            this.availableGuns.add(buf.m_130277_());
        }
        
        // Read current skin per gun
        int currentCount = buf.m_130242_();
        this.currentSkinPerGun = new HashMap<>(currentCount);
        for (int i = 0; i < currentCount; i++) {
            String gun = buf.m_130277_();
            String skin = buf.m_130277_();
            this.currentSkinPerGun.put(gun, skin);
        }
        
        // Read available skins per gun
        int availCount = buf.m_130242_();
        this.availableSkinsPerGun = new HashMap<>(availCount);
        for (int i = 0; i < availCount; i++) {
            String gun = buf.m_130277_();
            int skinCount = buf.m_130242_();
            List<String> skins = new ArrayList<>(skinCount);
            for (int j = 0; j < skinCount; j++) {
                skins.add(buf.m_130277_());
            }
            this.availableSkinsPerGun.put(gun, skins);
        }
        
        // Read images
        int imageCount = buf.m_130242_();
        this.skinImages = new HashMap<>(imageCount);
        for (int i = 0; i < imageCount; i++) {
            String id = buf.m_130277_();
            int len = buf.m_130242_();
            // Each image is prefixed with its length. len comes from the stream, so a negative
            // value throws NegativeArraySizeException, and a value larger than the remaining
            // readable bytes makes readBytes throw.
            byte[] data = new byte[len];
            buf.readBytes(data);
            this.skinImages.put(id, data);
        }
    }

    /**
     * Encoding mirrors the constructor section for section. A null list or map, a null skin list
     * inside a map, or a null image array throws NullPointerException here.
     */
    public void toBytes(FriendlyByteBuf buf) {
        // Write available guns
        buf.m_130130_(availableGuns.size());
        for (String gun : availableGuns) {
            buf.m_130070_(gun);
        }
        
        // Write current skins per gun
        buf.m_130130_(currentSkinPerGun.size());
        // HashMap iteration order is unspecified, so entries go out in any order; the reader
        // rebuilds them into maps, where order carries no meaning.
        for (Map.Entry<String, String> entry : currentSkinPerGun.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.m_130070_(entry.getValue());
        }
        
        // Write available skins per gun
        buf.m_130130_(availableSkinsPerGun.size());
        for (Map.Entry<String, List<String>> entry : availableSkinsPerGun.entrySet()) {
            buf.m_130070_(entry.getKey());
            // Each gun entry nests its own count, so the reader knows how many skin ids follow
            // before the next gun key.
            buf.m_130130_(entry.getValue().size());
            for (String skin : entry.getValue()) {
                buf.m_130070_(skin);
            }
        }
        
        // Write images
        buf.m_130130_(skinImages.size());
        for (Map.Entry<String, byte[]> entry : skinImages.entrySet()) {
            buf.m_130070_(entry.getKey());
            // Example: a 2048-byte image goes out as its id, then the count 2048, then the 2048
            // raw bytes.
            buf.m_130130_(entry.getValue().length);
            buf.writeBytes(entry.getValue());
        }
    }

    public static void handle(GunSkinsInventoryDataPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        ctxSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            try {
                Class<?> handlerClass = Class.forName("com.zalnetia.network.ClientPacketHandler");
                // The parameter types List, Map, Map, Map must match the order of the invoke
                // arguments below. Changing one without the other makes the lookup or the call
                // fail inside the try.
                Method method = handlerClass.getDeclaredMethod(
                    "handleGunSkinsInventoryData", 
                    List.class, 
                    Map.class, 
                    Map.class, 
                    Map.class
                );
                method.invoke(null, msg.availableGuns, msg.currentSkinPerGun, msg.availableSkinsPerGun, msg.skinImages);
            } catch (Exception e) {
                // Error handled silently
            }
        }));
        // As in the other handlers, the packet is marked handled right after queuing, not after
        // the work finishes.
        ctxSupplier.get().setPacketHandled(true);
    }
}
