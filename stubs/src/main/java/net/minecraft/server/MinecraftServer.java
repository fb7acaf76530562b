// Stand-in for Minecraft's MinecraftServer: the player list, the overworld, the command
// dispatcher and the queue of work for the server thread (which the example host runs).
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MinecraftServer {
    private final boolean dedicated;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public PlayerList m_6846_() { return playerList; }
    public ServerLevel m_129783_() { return overworld; }
    public boolean m_6982_() { return dedicated; }
    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }
    public BlockingQueue<Runnable> getTasks() { return tasks; }

    /**
     * Always queues, even on the server thread, whereas Minecraft runs the task at once when
     * called from its own thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runCommand(CommandSourceStack source, String command) {
        try {
            commands.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (playerList.m_11314_().contains(player)) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            playerList.m_11314_().remove(player);
            System.out.println("[host] " + player.m_36316_().getName() + " left the game");
        }
    }
}
