package com.zalnetia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnetia.clients.ShopUI;
import com.zalnetia.network.GunShopDataPacket;
import com.zalnetia.network.NetworkHandler;
import com.zalnetia.network.SetGunSkinPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.zalnetia.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client jobs through the host at 480x270: the shop's first card is at x 105-184, y 75-174,
 * its tabs at y 25-54 (Merchandise from x 240); a gun skin dialog spans y 70-199, a merchandise
 * dialog y 60-209; the inventory's Shop and Gun Skins buttons are at (420, 15) and (420, 40).
 */
class ClientJobsTest {
    private static final int GREY = 0xFF808080;
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int GRASS = 0xFF5B7D3A;
    private static JsonObject config;

    @BeforeAll
    static void start() throws Exception {
        config = TestHost.config();
        TestHost.start(false, config);
        Files.write(Path.of("storage/ak47.png"), png(7, 6, GREY));
        Files.write(Path.of("storage/ak47_red.png"), png(7, 6, RED));
        Files.write(Path.of("storage/tshirt.png"), png(7, 6, BLUE));
        String storage = "http://127.0.0.1:" + TestHost.google.port() + "/v0/b/bucket/o/";
        config.add("gun_skins", JsonParser.parseString("{\"tacz:ak47\": {\"default_skin_image\": \"" + storage + "ak47.png\","
                + "\"variants\": [{\"id\": \"ak47_red\", \"display_name\": \"AK Red\", \"image_url\": \"" + storage + "ak47_red.png\", \"price_bc\": 300}]}}"));
        config.add("merchandise", JsonParser.parseString("[{\"id\": \"tshirt\", \"display_name\": \"T-Shirt\", \"image_url\": \"" + storage + "tshirt.png\","
                + "\"view_url\": \"https://shop.example/tshirt\", \"price_bc\": 1000}]"));
        TestHost.writeConfig(config);
        run("loadjson_rzg", "join Alice");
    }

    static BufferedImage screenshot() throws Exception {
        run("screenshot screen.png");
        return ImageIO.read(new File("screen.png"));
    }

    /**
     * Whether any pixel in the rectangle has the colour, e.g. a dialog title's text colour.
     */
    static boolean has(BufferedImage image, int x1, int y1, int x2, int y2, int argb) {
        for (int x = x1; x < x2; x++) for (int y = y1; y < y2; y++) if (image.getRGB(x, y) == argb) return true;
        return false;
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

    @Test
    void job28ShopOpensThreeWaysShowsTabsAndImagesViewsAndGetsBc() throws Exception {
        run("clearinventory Alice", "setbc Alice 200");
        for (String[] open : new String[][] {{"use 0"}, {"inventory", "click 420 15"}, {"as Alice shop"}}) {
            String out = run(open) + run("screenshot screen.png");
            assertTrue(out.contains("[packet -> Alice] GunShopDataPacket{bcBalance=200, items=2 entries}") && out.contains("(ShopUI)"), out);
        }
        assertEquals(RED, screenshot().getRGB(145, 100));
        run("click 300 40");
        assertEquals(BLUE, screenshot().getRGB(145, 100));

        String view = run("click 145 125", "click 150 175");
        assertTrue(view.contains("[browser] open https://shop.example/tshirt"), view);
        assertTrue(has(screenshot(), 90, 130, 390, 140, 0xFFFF0000), "the shortfall line");
        // YES fails on the client (200 of 1000 BC); GET BC asks the server for the URL, YES opens it
        String getBc = run("click 240 175", "click 180 160", "click 180 160");
        assertFalse(getBc.contains("GunShopPurchasePacket"), getBc);
        assertTrue(getBc.contains("[packet -> Alice] GetBCUrlPacket{getBCUrl=https://shop.example/bc}"), getBc);
        assertTrue(getBc.contains("[browser] open https://shop.example/bc?username=Alice&userId=" + TestHost.uuid("Alice")), getBc);
    }

    @Test
    void purchaseDialogGoesFromConfirmThroughPurchasingToItsResultAndCloses() throws Exception {
        run("clearinventory Alice", "setbc Alice 1500", "use 0", "click 145 125");
        assertEquals(0xFF00AA00, screenshot().getRGB(140, 170), "YES while confirming");
        String bought = run("click 180 170");
        assertTrue(bought.contains("[packet <- Alice] GunShopPurchasePacket{skinId=ak47_red, itemType=GUN_SKIN}"), bought);
        assertTrue(bought.contains("status=SUCCESS, message=Purchase successful, remainingBC=1200"), bought);
        assertTrue(has(screenshot(), 90, 80, 390, 95, 0xFF00FF00), "Purchase Complete");

        // CLOSE, then the card again: it is owned now, so no purchase is sent
        String owned = run("click 240 170", "click 145 125");
        assertFalse(owned.contains("GunShopPurchasePacket"), owned);
        assertTrue(has(screenshot(), 90, 80, 390, 95, 0xFFFFDD00), "Already Owned");
        assertTrue(run("key 256").contains("[host] key handled: true"));

        // The client still counts 1200 BC, so YES sends the purchase and the server refuses it
        String refused = run("setbc Alice 100", "click 300 40", "click 145 125", "click 240 175");
        assertTrue(refused.contains("[packet <- Alice] GunShopPurchasePacket{skinId=tshirt, itemType=MERCHANDISE}"), refused);
        assertTrue(refused.contains("status=INSUFFICIENT"), refused);
        assertTrue(has(screenshot(), 90, 70, 390, 85, 0xFFFF0000), "Purchase Failed");
        run("click 300 160");
        assertEquals(BLUE, screenshot().getRGB(145, 100), "the grid again");
    }

    @Test
    void job29GunSkinsScreenListsInventoryGunsAndClickingASkinSetsIt() throws Exception {
        run("clearinventory Alice", "addinventoryitem Alice ak47_red");
        assertTrue(run("use 1").contains("GunSkinsInventoryDataPacket{availableGuns=1 entries"));
        assertEquals(GREY, screenshot().getRGB(120, 60));
        assertTrue(run("inventory", "click 420 40", "click 145 100").contains("[packet <- Alice] GunSkinsInventoryRequestPacket{}"));
        assertEquals(RED, screenshot().getRGB(265, 100), "AK Red after DEFAULT");
        String pick = run("click 240 100");
        assertTrue(pick.contains("[command Alice] /setgunskin ak47 ak47_red"), pick);
        assertTrue(pick.contains("[chat Alice] \u2713 Gun skin equipped: ak47 \u2192 ak47_red"), pick);
    }

    @Test
    void job30HudShowsTheDeathValueWhileDeadAndStatsOnlyWhenEnabled() throws Exception {
        run("inventory", "key 256", "setbc Alice 100", "kill Alice", "givebc Alice 100000");
        BufferedImage dead = screenshot();
        run("respawn Alice", "givebc Alice 100000");
        BufferedImage alive = screenshot();
        // The BC panel widens leftwards with its text: the death value while dead, 100,090 alive
        assertTrue(panelLeft(dead) > panelLeft(alive) + 12, panelLeft(dead) + " " + panelLeft(alive));
        assertNotEquals(GRASS, alive.getRGB(476, 50), "kills/deaths panel");

        config.addProperty("show_stats_hud", false);
        TestHost.writeConfig(config);
        String out = run("loadjson_rzg", "leave Alice", "join Alice");
        assertTrue(out.contains("StatsHUDConfigPacket{showStatsHUD=false}"), out);
        assertEquals(GRASS, screenshot().getRGB(476, 50));
    }

    private static int panelLeft(BufferedImage image) {
        int x = image.getWidth() - 1;
        while (image.getRGB(x - 1, 12) != GRASS) x--;
        return x;
    }

    @Test
    void job31CreativeTabHoldsTheThreeItems() {
        String line = "[creative minecraft:ingredients] [zalnetia:battle_coin, zalnetia:redzone_shop, zalnetia:skin_gallery]";
        assertTrue(TestHost.output().contains(line), TestHost.output());
    }

    @Test
    void aCoinTossedFromTheCreativeInventoryOnTheClientSideIsLeftAlone() {
        Minecraft mc = Minecraft.m_91087_();
        ItemStack coin = new ItemStack(ModItems.BATTLE_COIN.get(), 1);
        MinecraftForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(mc.f_91073_, 0, 0, 0, coin), mc.f_91074_));
        assertFalse(coin.m_41782_());
    }

    @Test
    void job32SetGunSkinPacketPersistsAnOwnedSkinAndRefusesOthers() {
        run("clearinventory Alice", "addinventoryitem Alice ak47_red", "cleargunskins Alice");
        NetworkHandler.INSTANCE.sendToServer(new SetGunSkinPacket("tacz:ak47", "ak47_gold"));
        String refused = run("as Alice gunskins");
        assertTrue(refused.contains("[chat Alice] You have no custom gun skins configured."), refused);
        NetworkHandler.INSTANCE.sendToServer(new SetGunSkinPacket("tacz:ak47", "ak47_red"));
        String kept = run("as Alice gunskins");
        assertTrue(kept.contains("[chat Alice]   - ak47 \u2192 ak47_red"), kept);
    }
}
