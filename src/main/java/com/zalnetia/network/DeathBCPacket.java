/*
 * Carries one int to the client, written and read with writeInt/readInt; handle queues a task that
 * passes it to BCHUD.setDeathBC, and only on the client dist.
 */
package com.zalnetia.network;

import com.zalnetia.clients.BCHUD;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DeathBCPacket {
    private final int bc;

    public DeathBCPacket(int bc) {
        this.bc = bc;
    }

    public DeathBCPacket(FriendlyByteBuf buf) {
        this.bc = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(bc);
    }

    public int getBC() { return bc; }

    public static void handle(DeathBCPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // DistExecutor inside the queued task means the BCHUD call is skipped entirely when this
        // runs on the server dist.
        ctx.enqueueWork(() -> {
            // Only execute on client side
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BCHUD.setDeathBC(msg.bc));
        });
        ctx.setPacketHandled(true);
    }
}
