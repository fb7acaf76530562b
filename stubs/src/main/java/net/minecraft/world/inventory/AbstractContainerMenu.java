// Stand-in for Minecraft's AbstractContainerMenu: syncing is a no-op here, the stacks are shared.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void m_38946_() {
    }
}
