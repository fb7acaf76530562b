package com.zalnetia;

import com.zalnetia.clients.ShopUI;
import com.zalnetia.network.GunShopDataPacket;
import com.zalnetia.network.NetworkHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import static com.zalnetia.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientJobsTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(false, TestHost.config());
        run("join Alice");
    }

    static byte[] png(int width, int height, int argb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void shopDataPacketReachesTheClientHandlerIntact() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        ServerPlayer alice = mc.f_91074_.getServerPlayer();
        List<GunShopDataPacket.Item> items = List.of(
                new GunShopDataPacket.Item("tacz:ak47", "ak47_red", "AK Red", "", png(4, 3, 0xFFFF0000), 30, false),
                new GunShopDataPacket.Item("", "tshirt", "T-Shirt", "", png(5, 2, 0xFF00FF00), 100, false,
                        GunShopDataPacket.ItemType.MERCHANDISE, "https://shop.example/tshirt"));
        NetworkHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> alice), new GunShopDataPacket(42, items));
        run("inv Alice");
        String out = TestHost.output();
        assertTrue(out.contains("[packet -> Alice] GunShopDataPacket{bcBalance=42, items=2 entries}"), out);
        assertInstanceOf(ShopUI.class, mc.f_91080_);
        BufferedImage skin = mc.m_91097_().getImage(new ResourceLocation("zalnetia", "dynamic/shop/ak47_red"));
        BufferedImage shirt = mc.m_91097_().getImage(new ResourceLocation("zalnetia", "dynamic/shop/tshirt"));
        assertEquals(List.of(4, 3, 0xFFFF0000), List.of(skin.getWidth(), skin.getHeight(), skin.getRGB(0, 0)));
        assertEquals(List.of(5, 2, 0xFF00FF00), List.of(shirt.getWidth(), shirt.getHeight(), shirt.getRGB(0, 0)));
    }
}
