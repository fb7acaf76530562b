/*
 * Registers a /hop command that asks the other end of a player's connection to move that player to
 * another server, using a custom payload packet on the lobby:switch channel. Forge calls
 * onRegisterCommands, which registers the tree built by hop(). Each executing branch resolves a
 * player and a server name and hands both to sendSwitch, which serializes the request and sends it
 * through that player's connection.
 */
package com.zalnetia;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.netty.buffer.Unpooled;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class ServerHopCommand {
  private static final ResourceLocation CHANNEL_ID = new ResourceLocation("lobby", "switch");

  /**
   * Reads the shared secret from ServerConfig. Any Throwable raised while reading it is swallowed,
   * so a switch request is still built with a fallback value instead of the command failing.
   */
  private static String secret() {
    try {
      return ServerConfig.proxySecret;
    } catch (Throwable t) {
      return "";
    }
  }

  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    event.getDispatcher().register(hop());
  }

  // /hop <server> [player]
  private static LiteralArgumentBuilder<CommandSourceStack> hop() {
    return Commands.m_82127_("hop")
      .requires(src -> src.m_6761_(2) || isNonPlayerSource(src))
      .then(Commands.m_82129_("server", StringArgumentType.word())
        .executes(ctx -> {
          ServerPlayer player = ctx.getSource().m_81375_();
          String target = StringArgumentType.getString(ctx, "server");
          sendSwitch(player, target);
          ctx.getSource().m_288197_(() -> Component.m_237113_(
              "Switching to " + target + "..."), false);
          return 1;
        })
        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
          .executes(ctx -> {
            ServerPlayer targetPlayer = EntityArgument.m_91474_(ctx, "player");
            String targetServer = StringArgumentType.getString(ctx, "server");
            sendSwitch(targetPlayer, targetServer);
            ctx.getSource().m_288197_(() -> Component.m_237113_(
                "Switching " + targetPlayer.m_36316_().getName() + " to " + targetServer + "..."), false);
            return 1;
          })
        )
      );
  }

  private static boolean isNonPlayerSource(CommandSourceStack src) {
    return !(src.m_81373_() instanceof ServerPlayer);
  }

  /**
   * Writes five fields in a fixed order: the tag "v1", the secret, the action "switch", the
   * player's m_20148_() value, then the target name. The receiving side must read them in that
   * same order. Any Exception while building or sending is passed as text to player.m_213846_
   * instead of reaching the command.
   */
  public static void sendSwitch(ServerPlayer player, String targetServer) {
    try {
      FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
      buf.m_130070_("v1");
      buf.m_130070_(secret());
      buf.m_130070_("switch");
      buf.m_130077_(player.m_20148_());
      buf.m_130070_(targetServer);
      player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(CHANNEL_ID, buf));
    } catch (Exception e) {
      player.m_213846_(Component.m_237113_("Failed to switch: " + e.getMessage()));
    }
  }
}
