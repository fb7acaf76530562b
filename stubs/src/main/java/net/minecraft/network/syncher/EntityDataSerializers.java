// Stand-in for Minecraft's EntityDataSerializers: the byte serializer.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() { };
}
