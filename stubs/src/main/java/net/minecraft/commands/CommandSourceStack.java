// Stand-in for Minecraft's CommandSourceStack: the console (permission 4, no entity) or a player
// (4 if op'd, else 0). Feedback goes to "[console] text" or to the player's chat.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server) {
        this.server = server;
        this.player = null;
    }

    public CommandSourceStack(ServerPlayer player) {
        this.server = player.level().m_7654_();
        this.player = player;
    }

    public boolean m_6761_(int level) {
        return (player == null || server.m_6846_().isOp(player) ? 4 : 0) >= level;
    }

    public Entity m_81373_() {
        return player;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /**
     * broadcastToOps is ignored, whereas Minecraft can also relay the message to online operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        if (player == null) System.out.println("[console] " + message.get().getString());
        else player.m_213846_(message.get());
    }

    /**
     * Not coloured red, as Minecraft's failure messages are.
     */
    public void m_81352_(Component message) {
        if (player == null) System.out.println("[console] " + message.getString());
        else player.m_213846_(message);
    }
}
