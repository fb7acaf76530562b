// Stand-in for Minecraft's PlayerList: the online players and the operators.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<String> ops = new HashSet<>();

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public int m_11309_() {
        return players.size();
    }

    public void op(String name) {
        ops.add(name.toLowerCase());
    }

    /**
     * Operators are matched by lower-cased name here, while Minecraft's op list keys them by
     * profile UUID.
     */
    public boolean isOp(ServerPlayer player) {
        return ops.contains(player.m_36316_().getName().toLowerCase());
    }
}
