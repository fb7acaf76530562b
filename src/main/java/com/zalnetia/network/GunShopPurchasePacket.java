/*
 * Carries an item id and an item type from client to server; handle runs the purchase through
 * GunSkinShopService and answers the sender with a GunShopPurchaseResultPacket built from the
 * PurchaseResult.
 */
package com.zalnetia.network;

import com.zalnetia.shop.GunSkinShopService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> Server packet requesting a shop item purchase.
 */
public class GunShopPurchasePacket {
    private final String skinId;
    private final GunShopDataPacket.ItemType itemType;

    /**
     * The single-argument form treats the id as a gun skin.
     */
    public GunShopPurchasePacket(String skinId) {
        this(skinId, GunShopDataPacket.ItemType.GUN_SKIN);
    }
    
    public GunShopPurchasePacket(String skinId, GunShopDataPacket.ItemType itemType) {
        this.skinId = skinId;
        this.itemType = itemType;
    }

    public GunShopPurchasePacket(FriendlyByteBuf buf) {
        this.skinId = buf.m_130277_();
        // The type is written with m_130068_ and read with m_130066_ against the same ItemType
        // class, so both sides must share the enum's constants.
        this.itemType = buf.m_130066_(GunShopDataPacket.ItemType.class);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130070_(skinId);
        buf.m_130068_(itemType);
    }

    public static void handle(GunShopPurchasePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            GunSkinShopService.PurchaseResult result = GunSkinShopService.purchase(player, msg.skinId, msg.itemType);
            // The requested id is sent back along with the status, message, remaining balance and
            // required price from the result.
            GunShopPurchaseResultPacket resultPacket = new GunShopPurchaseResultPacket(
                    msg.skinId,
                    result.status,
                    result.message,
                    result.remainingBC,
                    result.priceRequired
            );
            // Only the player who sent the purchase receives the result.
            NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), resultPacket);
        });
        ctx.setPacketHandled(true);
    }
}
