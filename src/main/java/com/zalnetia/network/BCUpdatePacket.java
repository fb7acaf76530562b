/*
 * Carries one battle coin count as a single int, which toBytes writes and the buffer constructor
 * reads back; handle passes it to BCHUD.setCurrentBC.
 */
package com.zalnetia.network;

import com.zalnetia.clients.BCHUD;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class BCUpdatePacket {
    private final int battleCoins;

    public BCUpdatePacket(int battleCoins) {
        this.battleCoins = battleCoins;
    }

    public BCUpdatePacket(FriendlyByteBuf buf) {
        this.battleCoins = buf.readInt();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(battleCoins);
    }

    public int getBattleCoins() {
        return battleCoins;
    }

    public static void handle(BCUpdatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        // The HUD update is queued with enqueueWork rather than run inline, and the packet is
        // marked handled right after queuing, before that work runs.
        ctxSupplier.get().enqueueWork(() -> {
            BCHUD.setCurrentBC(msg.getBattleCoins());
        });
        ctxSupplier.get().setPacketHandled(true);
    }
}
