// Stand-in for Forge's PacketDistributor: packets addressed to one player.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget((ServerPlayer) input.get());
    }

    /**
     * Holds only the player, unlike Forge's target.
     */
    public record PacketTarget(ServerPlayer player) {
    }
}
