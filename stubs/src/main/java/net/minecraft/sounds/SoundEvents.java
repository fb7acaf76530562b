// Stand-in for Minecraft's SoundEvents: the three sounds the shop plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvents {
    public static final Holder<SoundEvent> f_12490_ = new SoundEvent("ui.button.click");
    public static final SoundEvent f_11871_ = new SoundEvent("f_11871_");
    public static final SoundEvent f_12507_ = new SoundEvent("f_12507_");
}
