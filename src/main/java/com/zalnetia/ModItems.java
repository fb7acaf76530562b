/*
 * Registers three single-stack items under the "zalnetia" namespace and adds them to one creative
 * tab. Each item is an anonymous Item subclass that overrides its display name and tooltip: the
 * coin also forces the enchanted glint, and the shop and gallery items open client screens when
 * used. The ITEMS register has to be attached to the mod event bus before the RegistryObject
 * fields can be resolved with get(); addCreativeTab depends on that, since it calls get() on all
 * three.
 */
package com.zalnetia;

import com.zalnetia.clients.ClientItemHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Binding to the MOD bus matters because the creative tab contents event is posted there;
 * addCreativeTab is called once for each tab being built.
 */
@Mod.EventBusSubscriber(modid = "zalnetia", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModItems {
    /**
     * The item suppliers below run only when this register fires, not when the class loads, so
     * calling get() earlier fails.
     */
    public static final DeferredRegister<Item> ITEMS =
    DeferredRegister.create(ForgeRegistries.ITEMS, "zalnetia");

    // Battle Coins item with tooltip
    public static final RegistryObject<Item> BATTLE_COIN = ITEMS.register("battle_coin",
    () -> new Item(new Item.Properties().m_41487_(1)) {
        // Returns true to give the item the enchanted glint
        @Override
        public boolean m_5812_(ItemStack stack) {
            // Returning true with no other check gives every coin stack the glint, even without
            // enchantments.
            return true;
        }

        @Override
        public Component m_7626_(ItemStack stack) {
            // The name is a literal rather than a translation key, so it reads the same in every
            // language.
            return Component.m_237113_("Battle Coin Wallet")
            .m_130940_(ChatFormatting.GOLD);
        }

        @Override
        public void m_7373_(ItemStack stack, Level world, List<Component> tooltip, TooltipFlag flag) {
            // These lines go in before the super call, so they appear ahead of anything the base
            // implementation adds.
            tooltip.add(Component.m_237113_("Virtual currency wallet for RedZone games!")
            .m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237113_("Your BC balance is stored in database")
            .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("and displayed in the HUD (top-right corner)")
            .m_130940_(ChatFormatting.GRAY));
            super.m_7373_(stack, world, tooltip, flag);
        }
    });

    // RedZone Shop item
    public static final RegistryObject<Item> REDZONE_SHOP = ITEMS.register("redzone_shop",
    () -> new Item(new Item.Properties().m_41487_(1)) {
        @Override
        public Component m_7626_(ItemStack stack) {
            return Component.m_237113_("RedZone Shop")
            .m_130940_(ChatFormatting.WHITE);
        }

        @Override
        public void m_7373_(ItemStack stack, Level world, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.m_237113_("Right-click to access the RedZone shop")
            .m_130940_(ChatFormatting.GRAY));
            super.m_7373_(stack, world, tooltip, flag);
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // f_46443_ is true only on the logical client, so the server half of the use call does
            // nothing; DistExecutor further limits the lambda to the physical client, and the
            // nested supplier keeps ClientItemHelper from loading on a dedicated server.
            if (level.f_46443_) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientItemHelper.openShop());
            }
            // The held stack is returned unchanged, so using the item never uses it up.
            return InteractionResultHolder.m_19090_(player.m_21120_(hand));
        }
    });

    // Skin Gallery item
    public static final RegistryObject<Item> SKIN_GALLERY = ITEMS.register("skin_gallery",
    () -> new Item(new Item.Properties().m_41487_(1)) {
        @Override
        public Component m_7626_(ItemStack stack) {
            return Component.m_237113_("Skin Gallery")
            .m_130940_(ChatFormatting.WHITE);
        }

        @Override
        public void m_7373_(ItemStack stack, Level world, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.m_237113_("Right-click to browse available skins")
            .m_130940_(ChatFormatting.GRAY));
            super.m_7373_(stack, world, tooltip, flag);
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            if (level.f_46443_) {
                // Same client-only pattern as the shop item, opening a different screen.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientItemHelper.openGunSkinsScreen());
            }
            return InteractionResultHolder.m_19090_(player.m_21120_(hand));
        }
    });

    @SubscribeEvent
    public static void addCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only this one tab gets the items, added in coin, shop, gallery order; every other tab
        // built through this event is left unchanged.
        if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.m_246326_(BATTLE_COIN.get());
            event.m_246326_(REDZONE_SHOP.get());
            event.m_246326_(SKIN_GALLERY.get());
        }
    }
}
