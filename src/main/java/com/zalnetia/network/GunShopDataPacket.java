/*
 * Carries the BC balance and the shop item list from server to client. toBytes writes the balance
 * and an item count, then for each item four strings, the image length and raw bytes, the price,
 * the owned flag, the type ordinal as one byte and the view URL. The buffer constructor reads the
 * same fields in the same order, so the two must change together. On the client dist, handle
 * passes the balance and list to ClientPacketHandler.handleGunShopData by reflection.
 */
package com.zalnetia.network;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to send shop data from server to client
 */
public class GunShopDataPacket {
    private final int bcBalance;
    private final List<Item> items;

    /**
     * One shop entry; gun skins and merchandise share this shape, and itemType tells them apart.
     */
    public static class Item {
        public final String baseGunId; // For gun skins
        public final String skinId;
        public final String displayName;
        public final String image; // Image path (for display)
        public final byte[] imageData; // Raw image data (sent over network)
        public final int priceBC;
        public final boolean owned;
        public final ItemType itemType;
        public final String viewUrl; // For merchandise items

        public Item(String baseGunId, String skinId, String displayName, String image, byte[] imageData, int priceBC, boolean owned) {
            // The seven-argument form defaults to GUN_SKIN with an empty viewUrl.
            this(baseGunId, skinId, displayName, image, imageData, priceBC, owned, ItemType.GUN_SKIN, "");
        }

        public Item(String baseGunId, String skinId, String displayName, String image, byte[] imageData, int priceBC, boolean owned, ItemType itemType, String viewUrl) {
            this.baseGunId = baseGunId;
            this.skinId = skinId;
            this.displayName = displayName;
            this.image = image;
            this.imageData = imageData;
            this.priceBC = priceBC;
            this.owned = owned;
            this.itemType = itemType;
            this.viewUrl = viewUrl;
        }
    }
    
    /**
     * Sent as its ordinal in one byte, so reordering these constants changes how encoded values
     * decode; 0 is GUN_SKIN and 1 is MERCHANDISE.
     */
    public enum ItemType {
        GUN_SKIN,
        MERCHANDISE
    }

    public GunShopDataPacket(int bcBalance, List<Item> items) {
        this.bcBalance = bcBalance;
        this.items = items;
    }

    public GunShopDataPacket(FriendlyByteBuf buf) {
        this.bcBalance = buf.readInt();
        int size = buf.m_130242_();
        List<Item> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String baseGunId = buf.m_130277_();
            String skinId = buf.m_130277_();
            String displayName = buf.m_130277_();
            String image = buf.m_130277_();
            int imageDataLength = buf.m_130242_();
            // The array is sized from the length just read, so a zero length gives an empty array
            // rather than null.
            byte[] imageData = new byte[imageDataLength];
            buf.readBytes(imageData);
            int price = buf.readInt();
            boolean owned = buf.readBoolean();
            ItemType itemType = ItemType.values()[buf.readByte()];
            String viewUrl = buf.m_130277_();
            list.add(new Item(baseGunId, skinId, displayName, image, imageData, price, owned, itemType, viewUrl));
        }
        this.items = list;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(this.bcBalance);
        buf.m_130130_(this.items.size());
        for (Item it : this.items) {
            buf.m_130070_(it.baseGunId);
            buf.m_130070_(it.skinId);
            buf.m_130070_(it.displayName);
            buf.m_130070_(it.image);
            // imageData must be non-null here because its length is written; callers pass an empty
            // array when there is no image.
            buf.m_130130_(it.imageData.length);
            buf.writeBytes(it.imageData);
            buf.writeInt(it.priceBC);
            buf.writeBoolean(it.owned);
            buf.writeByte(it.itemType.ordinal());
            // A null viewUrl is sent as an empty string, so decoded items never hold null there.
            buf.m_130070_(it.viewUrl != null ? it.viewUrl : "");
        }
    }

    public static void handle(GunShopDataPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Only execute on client side
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                try {
                    // Call the client-side handler
                    Class<?> handlerClass = Class.forName("com.zalnetia.network.ClientPacketHandler");
                    Method method = handlerClass.getDeclaredMethod("handleGunShopData", int.class, List.class);
                    // A null receiver is passed because the target method is static.
                    method.invoke(null, msg.bcBalance, msg.items);
                } catch (Exception e) {
                    // Failures of the client handler are ignored
                }
            });
        });
        ctx.setPacketHandled(true);
    }
}
