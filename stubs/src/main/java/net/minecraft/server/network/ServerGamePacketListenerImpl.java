// Stand-in for Minecraft's ServerGamePacketListenerImpl: packets sent to the player's connection
// and disconnects are printed; the lobby:switch payload is printed as the proxy reads it.
package net.minecraft.server.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet packet) {
        String text = packet.toString();
        if (packet instanceof ClientboundCustomPayloadPacket payload) {
            FriendlyByteBuf buf = payload.data();
            text = "custom payload " + payload.identifier() + " [" + buf.m_130277_() + ", " + buf.m_130277_() + ", "
                    + buf.m_130277_() + ", " + buf.readUUID() + ", " + buf.m_130277_() + "]";
        }
        System.out.println("[connection " + player.m_36316_().getName() + "] " + text);
    }

    public void m_9942_(Component reason) {
        System.out.println("[connection " + player.m_36316_().getName() + "] disconnected: " + reason.getString());
        // Minecraft closes the connection and removes the player later, while this stub removes
        // the player from the server at once.
        player.level().m_7654_().removePlayer(player);
    }
}
