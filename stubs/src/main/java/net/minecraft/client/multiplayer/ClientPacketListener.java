// Stand-in for Minecraft's ClientPacketListener: a typed command runs on the server as the player.
package net.minecraft.client.multiplayer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) {
        this.player = player;
    }

    public void m_246623_(String command) {
        System.out.println("[command " + player.m_36316_().getName() + "] /" + command);
        player.level().m_7654_().execute(() -> player.level().m_7654_().runCommand(new CommandSourceStack(player), command));
    }
}
