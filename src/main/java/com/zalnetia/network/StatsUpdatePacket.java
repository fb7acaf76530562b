package com.zalnetia.network;

import com.zalnetia.clients.KillDeathHUD;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to send player stats (kills and deaths) from server to client.
 */
public class StatsUpdatePacket {
    private final int kills;
    private final int deaths;

    /**
     * Create a new stats update packet.
     * @param kills The number of kills to display
     * @param deaths The number of deaths to display
     */
    public StatsUpdatePacket(int kills, int deaths) {
        this.kills = kills;
        this.deaths = deaths;
    }

    /**
     * Create a new stats update packet from decoded bytes.
     * @param buf The packet buffer to read from
     */
    public StatsUpdatePacket(FriendlyByteBuf buf) {
        // Reads must follow toBytes order, kills then deaths; swapping them would swap the two
        // counts on the client.
        this.kills = buf.readInt();
        this.deaths = buf.readInt();
    }

    /**
     * Encode the packet data into bytes.
     */
    public void toBytes(FriendlyByteBuf buf) {
        // Two 4-byte ints, so 8 bytes per packet; no range check is made, so negative counts
        // arrive unchanged.
        buf.writeInt(kills);
        buf.writeInt(deaths);
    }

    /**
     * Get the kills count.
     */
    public int getKills() {
        return kills;
    }

    /**
     * Get the deaths count.
     */
    public int getDeaths() {
        return deaths;
    }

    /**
     * Handle the packet on the client side.
     * Updates the KillDeathHUD with the received stats.
     */
    public static void handle(StatsUpdatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The counts are taken from msg when the queued task runs on the main thread.
        ctx.enqueueWork(() -> {
            // This code runs on the client side
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // This line runs only on the client; on a dedicated server the inner lambda is
                // never called.
                KillDeathHUD.updateStats(msg.kills, msg.deaths);
            });
        });
        ctx.setPacketHandled(true);
    }
}
