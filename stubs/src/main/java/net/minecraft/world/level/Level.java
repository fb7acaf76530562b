// Stand-in for Minecraft's Level: its side, its server and the entities in it.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.List;

public class Level {
    public final boolean f_46443_;
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();

    protected Level(boolean clientSide, MinecraftServer server) {
        this.f_46443_ = clientSide;
        this.server = server;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    /**
     * Only adds to the list, with no join event as Forge posts.
     */
    public boolean m_7967_(Entity entity) {
        return entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
