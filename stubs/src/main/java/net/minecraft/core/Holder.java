// Stand-in for Minecraft's Holder: a registry value holder.
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
