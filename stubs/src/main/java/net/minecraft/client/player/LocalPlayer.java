// Stand-in for Minecraft's LocalPlayer: the integrated client's player, sharing the profile and
// inventory of its server-side player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener f_108617_;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.m_36316_(), serverPlayer.m_150109_());
        this.serverPlayer = serverPlayer;
        this.f_108617_ = new ClientPacketListener(serverPlayer);
    }

    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /**
     * Reads the server player directly, whereas Minecraft's client player relies on health synced
     * by packets.
     */
    @Override
    public boolean m_21224_() {
        return serverPlayer.m_21224_();
    }
}
