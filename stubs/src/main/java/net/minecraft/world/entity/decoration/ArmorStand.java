// Stand-in for Minecraft's ArmorStand, used for hologram lines.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<ArmorStand> type, Level level) {
        super(level, UUID.randomUUID(), type.getName());
    }

    /**
     * The flag is ignored, while Minecraft stores it in synced data.
     */
    public void m_31678_(boolean flag) {
    }
}
