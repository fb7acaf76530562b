package com.zalnetia.network;

import com.zalnetia.clients.KillDeathHUD;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to send HUD configuration from server to client.
 * Used to dynamically control whether the stats HUD should be shown.
 */
public class StatsHUDConfigPacket {
    private final boolean showStatsHUD;

    public StatsHUDConfigPacket(boolean showStatsHUD) {
        this.showStatsHUD = showStatsHUD;
    }

    /**
     * Fields are read in the order toBytes writes them; here that is a single boolean.
     */
    public StatsHUDConfigPacket(FriendlyByteBuf buf) {
        this.showStatsHUD = buf.readBoolean();
    }

    /**
     * Encode the packet data into bytes.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(showStatsHUD);
    }

    /**
     * Get whether the stats HUD should be shown.
     */
    public boolean getShowStatsHUD() {
        return showStatsHUD;
    }

    /**
     * Handle the packet on the client side.
     */
    public static void handle(StatsHUDConfigPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork moves the HUD change off the network thread onto the main thread.
        ctx.enqueueWork(() -> {
            // The nested supplier runs only on the client, so a dedicated server never loads
            // KillDeathHUD.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                KillDeathHUD.setShowStatsHUD(msg.showStatsHUD);
            });
        });
        // The packet is marked handled right away, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
