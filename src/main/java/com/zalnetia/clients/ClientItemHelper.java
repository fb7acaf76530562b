/*
 * Opens two client screens: a shop screen that is shown empty at once while a request packet asks
 * the server for its contents, and the gun skins screen, which returns to whatever screen was open
 * before.
 */
package com.zalnetia.clients;

import com.zalnetia.network.GunShopOpenRequestPacket;
import com.zalnetia.network.NetworkHandler;

import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientItemHelper {


    public static void openShop() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new ShopUI(0, Collections.emptyList(), Collections.emptyMap()));
        NetworkHandler.INSTANCE.sendToServer(new GunShopOpenRequestPacket());
    }

    public static void openGunSkinsScreen() {
        Minecraft mc = Minecraft.m_91087_();
        GunSkinsScreen.openFromInventory(mc.f_91080_);
    }
}
