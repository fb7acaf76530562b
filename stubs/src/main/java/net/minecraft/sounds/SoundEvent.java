// Stand-in for Minecraft's SoundEvent: a named sound, which also holds itself.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvent implements Holder<SoundEvent> {
    private final String name;

    public SoundEvent(String name) {
        this.name = name;
    }

    @Override
    public SoundEvent value() {
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
