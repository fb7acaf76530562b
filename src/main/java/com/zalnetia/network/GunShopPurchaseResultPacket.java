/*
 * Carries the outcome of a shop purchase (skin id, status, message and two integer amounts) to the
 * client, where handle passes the decoded packet to a client handler method that it finds by name.
 * toBytes and the buffer constructor must keep the same field order, since nothing in the stream
 * marks where one field ends and the next begins.
 */
package com.zalnetia.network;

import com.zalnetia.shop.GunSkinShopService;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent to client with purchase result
 */
public class GunShopPurchaseResultPacket {
    public final String skinId;
    public final GunSkinShopService.PurchaseResult.Status status;
    public final String message;
    public final int remainingBC;
    public final int priceRequired;

    public GunShopPurchaseResultPacket(String skinId, GunSkinShopService.PurchaseResult.Status status, String message, int remainingBC, int priceRequired) {
        this.skinId = skinId;
        this.status = status;
        this.message = message;
        this.remainingBC = remainingBC;
        this.priceRequired = priceRequired;
    }

    public GunShopPurchaseResultPacket(FriendlyByteBuf buf) {
        this.skinId = buf.m_130277_();
        // The status travels as its enum ordinal, so both sides need the same constant order; an
        // index outside values() throws ArrayIndexOutOfBoundsException while decoding.
        this.status = GunSkinShopService.PurchaseResult.Status.values()[buf.m_130242_()];
        this.message = buf.m_130277_();
        this.remainingBC = buf.readInt();
        this.priceRequired = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130070_(skinId);
        buf.m_130130_(status.ordinal());
        buf.m_130070_(message);
        buf.writeInt(remainingBC);
        buf.writeInt(priceRequired);
    }

    public static void handle(GunShopPurchaseResultPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        // Work is queued for the main thread, and the inner lambda runs only when the physical
        // side is the client. The handler class and method are resolved by name at run time, so a
        // renamed or missing method ends in the catch below with no visible effect.
        ctxSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            try {
                Class<?> handlerClass = Class.forName("com.zalnetia.network.ClientPacketHandler");
                Method method = handlerClass.getDeclaredMethod("handleGunShopPurchaseResult", GunShopPurchaseResultPacket.class);
                method.invoke(null, msg);
            } catch (Exception e) {
                // Error handled silently
            }
        }));
        // Marked handled at once, before the queued work has run.
        ctxSupplier.get().setPacketHandled(true);
    }
}
