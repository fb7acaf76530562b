// Stand-in for Minecraft's Style: the set of formats applied to a component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumSet;
import java.util.Set;

public class Style {
    public static final Style f_131099_ = new Style(EnumSet.noneOf(ChatFormatting.class));

    private final Set<ChatFormatting> formats;

    private Style(Set<ChatFormatting> formats) {
        this.formats = formats;
    }

    /**
     * Formats only pile up. Minecraft lets a new colour or RESET replace earlier ones.
     */
    public Style m_131140_(ChatFormatting format) {
        Set<ChatFormatting> copy = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        copy.add(format);
        return new Style(copy);
    }
}
