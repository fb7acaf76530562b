// Stand-in for Minecraft's Item with the overridable members the mod's items use.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.List;

public class Item implements ItemLike {
    public Item(Properties properties) {
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    public Component m_7626_(ItemStack stack) {
        // Uses the registry key as literal text, while Minecraft returns a translatable name.
        return Component.m_237113_(String.valueOf(ForgeRegistries.ITEMS.getKey(this)));
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19090_(player.m_21120_(hand));
    }

    @Override
    public String toString() {
        return ForgeRegistries.ITEMS.getKey(this).getPath();
    }

    public static class Properties {
        /**
         * The stack size is ignored here.
         */
        public Properties m_41487_(int maxStackSize) {
            return this;
        }
    }
}
