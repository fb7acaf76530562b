// Stand-in for Minecraft's LivingEntity: alive or dead.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import java.util.UUID;

public class LivingEntity extends Entity {
    private boolean dead;

    protected LivingEntity(Level level, UUID uuid, String typeName) {
        super(level, uuid, typeName);
    }

    /**
     * Reads a flag set by setDead, while Minecraft checks health.
     */
    public boolean m_21224_() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }
}
