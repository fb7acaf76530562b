/*
 * Carries one URL string to the client; handle queues work that, only on the client dist, stores
 * the URL in ShopUI and then shows the confirmation there.
 */
package com.zalnetia.network;

import com.zalnetia.clients.ShopUI;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to send the BC purchase URL to client
 */
public class GetBCUrlPacket {
    private final String getBCUrl;

    public GetBCUrlPacket(String getBCUrl) {
        this.getBCUrl = getBCUrl;
    }

    public GetBCUrlPacket(FriendlyByteBuf buf) {
        // This 256 limit must match the one passed in toBytes, so the reader accepts every string
        // the writer allows.
        this.getBCUrl = buf.m_130136_(256); // Max URL length
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(this.getBCUrl, 256);
    }

    public String getGetBCUrl() {
        return getBCUrl;
    }

    public static void handle(GetBCUrlPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Client-side handling
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // The URL is stored before showGetBCConfirmation runs, so it is already in place
                // when the confirmation appears.
                ShopUI.setGetBCUrl(msg.getBCUrl);
                ShopUI.showGetBCConfirmation();
            });
        });
        ctx.setPacketHandled(true);
    }
}
