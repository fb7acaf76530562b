package com.zalnetia.clients;

import com.zalnetia.network.GunShopOpenRequestPacket;
import com.zalnetia.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered only for the client side, so these handlers never run on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "zalnetia", value = Dist.CLIENT)
public class InventoryButtonsScreen {
    
    private static Button shopButton;
    private static Button gunSkinsButton;
    
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only inventory screens get the buttons. This runs on every init, so each re-init builds
        // and adds a fresh pair and overwrites the static fields.
        if (event.getScreen() instanceof InventoryScreen) {
            InventoryScreen inventoryScreen = (InventoryScreen) event.getScreen();
            
            // Botón Shop
            int buttonX = inventoryScreen.f_96543_ - 105; // 105 pixels desde el borde derecho
            int buttonY = 5;    // 5 píxeles desde el borde superior
            int buttonWidth = 100;
            int buttonHeight = 20;
            
            // Crear el botón Shop
            shopButton = Button.m_253074_(
                Component.m_237113_("Shop"),
                button -> openShop()
            )
            .m_252987_(buttonX, buttonY, buttonWidth, buttonHeight)
            .m_253136_();
            
            // Agregar el botón a la pantalla
            event.addListener(shopButton);
            
            // Botón Gun Skins (debajo del botón Shop)
            int skinsButtonX = inventoryScreen.f_96543_ - 105; // Misma posición X
            // Shop spans y 5 to 25 (5 + height 20), so y 30 leaves a 5-pixel gap. Keep this in
            // step with buttonY and buttonHeight.
            int skinsButtonY = 30; // 25 píxeles más abajo del botón Shop
            int skinsButtonWidth = 100;
            int skinsButtonHeight = 20;
            
            // Crear el botón Gun Skins
            gunSkinsButton = Button.m_253074_(
                Component.m_237113_("Gun Skins"),
                button -> GunSkinsScreen.openFromInventory(inventoryScreen)
            )
            .m_252987_(skinsButtonX, skinsButtonY, skinsButtonWidth, skinsButtonHeight)
            .m_253136_();
            
            // Agregar el botón a la pantalla
            event.addListener(gunSkinsButton);
        }
    }
    
    private static void openShop() {
        // Abrir la UI on-client y solicitar datos al servidor
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null) {
            // The screen opens at once with an empty list and map; the request below asks the
            // server for the data.
            mc.m_91152_(new ShopUI(0, java.util.Collections.emptyList(), java.util.Collections.emptyMap()));
        }
        // Sent even when mc is null, so the request goes out whether or not the screen opened.
        NetworkHandler.INSTANCE.sendToServer(new GunShopOpenRequestPacket());
    }
}
