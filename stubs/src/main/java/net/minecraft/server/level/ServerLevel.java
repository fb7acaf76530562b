// Stand-in for Minecraft's ServerLevel: the overworld of the stand-in server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server) {
        super(false, server);
    }
}
