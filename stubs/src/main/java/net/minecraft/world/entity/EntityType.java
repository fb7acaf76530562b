// Stand-in for Minecraft's EntityType: the armor stand type.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;

public class EntityType<T extends Entity> {
    /**
     * Holds only a name, with no factory or dimensions as in Minecraft.
     */
    public static final EntityType<ArmorStand> f_20529_ = new EntityType<>("armor_stand");

    private final String name;

    private EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
