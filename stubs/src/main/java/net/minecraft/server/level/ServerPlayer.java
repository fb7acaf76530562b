// Stand-in for Minecraft's ServerPlayer: chat lines are printed as "[chat NAME] text".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile, new Inventory());
    }

    public void m_213846_(Component message) {
        System.out.println("[chat " + m_36316_().getName() + "] " + message.getString());
    }
}
