// Stand-in for Minecraft's Entity: identity, position, name, persistent data and its level.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class Entity {
    private final UUID uuid;
    private final String typeName;
    private final CompoundTag persistentData = new CompoundTag();
    private final SynchedEntityData entityData = new SynchedEntityData();
    protected Level level;
    protected double x;
    protected double y = 64;
    protected double z;
    private Component customName;

    protected Entity(Level level, UUID uuid, String typeName) {
        this.level = level;
        this.uuid = uuid;
        this.typeName = typeName;
    }

    public UUID m_20148_() { return uuid; }

    public Component m_7755_() {
        return customName != null ? customName : Component.m_237113_(typeName);
    }

    public CompoundTag getPersistentData() { return persistentData; }

    public SynchedEntityData m_20088_() { return entityData; }

    public Level level() { return level; }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * This and the five setters below have empty bodies and drop their values, while Minecraft's
     * entity keeps them.
     */
    public void m_20334_(double x, double y, double z) {
    }

    public void m_6842_(boolean invisible) {
    }

    public void m_20242_(boolean noGravity) {
    }

    public void m_20331_(boolean invulnerable) {
    }

    public void m_20340_(boolean visible) {
    }

    public void m_20225_(boolean silent) {
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void m_146870_() {
        // Drops the entity from the level list at once, while Minecraft only marks it removed.
        level.removeEntity(this);
    }

    @Override
    public String toString() {
        return String.format("%s at %.2f %.2f %.2f%s", typeName, x, y, z, customName == null ? "" : " name=\"" + customName.getString() + "\"");
    }
}
