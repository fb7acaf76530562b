// Stand-in for Minecraft's DamageSource: its message id and the killer, if any.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity entity) {
        this.msgId = msgId;
        this.entity = entity;
    }

    public String m_19385_() {
        return msgId;
    }

    public Entity m_7639_() {
        return entity;
    }
}
