package com.zalnetia.network;

import com.zalnetia.ServerConfig;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> Server packet asking for the BC purchase URL; answered with GetBCUrlPacket.
 */
public class GetBCUrlRequestPacket {
    public GetBCUrlRequestPacket() {}

    public GetBCUrlRequestPacket(FriendlyByteBuf buf) {}

    public void toBytes(FriendlyByteBuf buf) {}

    public static void handle(GetBCUrlRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new GetBCUrlPacket(ServerConfig.getBCUrl));
        });
        ctx.setPacketHandled(true);
    }
}
