// Stand-in for Minecraft's GuiEventListener, which here also renders.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.GuiGraphics;

public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
}
