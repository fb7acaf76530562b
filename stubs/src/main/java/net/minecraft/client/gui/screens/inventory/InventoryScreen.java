// Stand-in for Minecraft's InventoryScreen: a panel listing the player's items.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.m_237113_("Inventory"));
        this.player = player;
    }

    /**
     * There are no slots, player model or item icons, so items cannot be moved as in Minecraft's
     * inventory.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(40, 20, f_96543_ - 120, f_96544_ - 20, 0xFFC6C6C6);
        g.m_280430_(f_96547_, title, 48, 26, 0xFF404040);
        int line = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41619_()) continue;
            g.m_280430_(f_96547_, Component.m_237113_(stack.m_41613_() + " x " + stack.m_41720_().m_7626_(stack).getString()), 48, 40 + 10 * line++, 0xFF404040);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
