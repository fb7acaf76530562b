package com.zalnetia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnetia.clients.ShopUI;
import com.zalnetia.playerevents.GunSkinSwapper;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import static com.zalnetia.TestHost.run;
import static com.zalnetia.TestHost.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandJobsTest {
    static JsonObject config;

    @BeforeAll
    static void start() throws Exception {
        config = TestHost.config();
        config.addProperty("leaderboard_hologram_enabled", true);
        String storage = "http://127.0.0.1:%d/v0/b/bucket/o/";
        config.add("gun_skins", JsonParser.parseString("{\"tacz:ak47\": {\"default_skin_image\": \"" + storage + "ak47.png\","
                + " \"variants\": [{\"id\": \"ak47_red\", \"image_url\": \"" + storage + "ak47_red.png\", \"price_bc\": 30}]}}"));
        config.add("merchandise", JsonParser.parseString("[{\"id\": \"tshirt\", \"image_url\": \"" + storage + "tshirt.png\"}]"));
        Files.createDirectories(Path.of("storage"));
        Files.write(Path.of("storage/ak47_red.png"), ClientJobsTest.png(2, 2, 0xFFFF0000));
        Files.write(Path.of("storage/tshirt.png"), ClientJobsTest.png(2, 2, 0xFF00FF00));
        TestHost.start(false, config);
        reload(c -> { });
        run("join Host");
    }

    /**
     * Writes the config with the stand-in's port in the image URLs and runs /loadjson_rzg.
     */
    static String reload(Consumer<JsonObject> edit) throws Exception {
        JsonObject edited = JsonParser.parseString(config.toString().replace("%d", "" + TestHost.google.port())).getAsJsonObject();
        edit.accept(edited);
        TestHost.writeConfig(edited);
        return run("loadjson_rzg");
    }

    @Test
    void helpGameListsTheCommandsTheSettingsEnable() throws Exception {
        String out = run("helpgame");
        assertTrue(out.contains("[console] /helpgame - Show this help menu."), out);
        assertTrue(out.contains("[console] /lobby - Return to the lobby server."), out);
        assertTrue(out.contains("[console] Firebase Commands:"), out);
        assertTrue(out.contains("[console] /refreshleaderboard - Refresh the leaderboard hologram data"), out);
        try {
            reload(c -> {
                c.addProperty("show_lobby", false);
                c.addProperty("leaderboard_hologram_enabled", false);
            });
            out = run("helpgame");
            assertFalse(out.contains("/lobby") || out.contains("/refreshleaderboard"), out);
        } finally {
            reload(c -> { });
        }
    }

    @Test
    void loadJsonReloadsTheConfigAndRebuildsSkinMappings() throws Exception {
        try {
            String out = reload(c -> c.getAsJsonObject("gun_skins").getAsJsonObject("tacz:ak47").getAsJsonArray("variants")
                    .add(JsonParser.parseString("{\"id\": \"ak47_blue\"}")));
            assertTrue(out.contains("[console] [ZalneTia] Config reloaded from JSON."), out);
            assertEquals("tacz:ak47", GunSkinSwapper.getBaseGunId("ak47_blue"));
        } finally {
            reload(c -> { });
        }
        assertEquals("ak47_blue", GunSkinSwapper.getBaseGunId("ak47_blue"));
    }

    @Test
    void lobbyAndHopSendTheProxySwitchMessage() {
        run("join Lou");
        String out = run("as Lou lobby", "hop survival Lou");
        assertTrue(out.contains("[connection Lou] custom payload lobby:switch [v1, change_me, switch, " + uuid("Lou") + ", lobby]"), out);
        assertTrue(out.contains("[connection Lou] custom payload lobby:switch [v1, change_me, switch, " + uuid("Lou") + ", survival]"), out);
        assertTrue(out.contains("[console] Switching Lou to survival..."), out);
    }

    @Test
    void giveBcThenGetBcAnswersTheBalanceAndBadArgumentsFail() {
        run("join Gina");
        String out = run("givebc Gina 5", "getbc Gina", "givebc Nobody 5", "givebc Gina 0", "setbc Gina 7", "getbc Gina");
        assertTrue(out.contains("[console] Gave 5 BC to Gina"), out);
        assertTrue(out.contains("[console] Gina has 15 Battle Coins"), out);
        assertTrue(out.contains("[console] No player was found"), out);
        assertTrue(out.contains("[console] Integer must not be less than 1, found 0"), out);
        assertTrue(out.contains("[chat Gina] Your Battle Coins have been set to 7"), out);
        assertTrue(out.contains("[console] Gina has 7 Battle Coins"), out);
    }

    @Test
    void permissionsAndConsoleOnlyChecks() {
        run("join Olga", "join Pat", "op Olga");
        String out = run("as Pat givebc Pat 5", "as Olga givebc Olga 5", "as Olga setbc Olga 99", "as Olga getbc Olga",
                "withdrawbc 1", "lobby", "as Pat hop lobby");
        assertTrue(out.contains("[chat Pat] Unknown command: givebc Pat 5"), out);
        assertTrue(out.contains("[chat Olga] Unknown command: setbc Olga 99"), out);
        assertTrue(out.contains("[chat Olga] Olga has 15 Battle Coins"), out);
        assertTrue(out.contains("[console] This command can only be used by players!"), out);
        assertTrue(out.contains("[console] Unknown command: lobby"), out);
        assertTrue(out.contains("[chat Pat] Unknown command: hop lobby"), out);
    }

    @Test
    void withdrawTurnsBalanceIntoCoinsAndDepositTurnsThemBack() {
        run("join Wes", "givebc Wes 30");
        String out = run("as Wes withdrawbc 20", "inv Wes", "as Wes withdrawbc 100", "as Wes depositbc", "getbc Wes", "as Wes depositbc");
        assertTrue(out.contains("[chat Wes] Withdrew 20 BC as physical items"), out);
        assertTrue(out.contains(": 20 zalnetia:battle_coin"), out);
        assertTrue(out.contains("[chat Wes] You don't have enough BC! Balance: 20 BC"), out);
        assertTrue(out.contains("[chat Wes] Deposited 20 BC to your virtual balance"), out);
        assertTrue(out.contains("[console] Wes has 40 Battle Coins"), out);
        assertTrue(out.contains("[chat Wes] You don't have any physical BC items to deposit!"), out);
    }

    @Test
    void bcRefreshAppliesTheExternalChangeAndPushesTheInGameDelta() {
        run("join Rita", "givebc Rita 5");
        String out = run("fbupdate users " + uuid("Rita") + " bc 110", "as Rita bcrefresh", "fbread users " + uuid("Rita"));
        assertTrue(out.contains("[chat Rita] ✓ BC refreshed! External change: +100 | New total: 115 BC"), out);
        assertTrue(out.contains("bc=115"), out);
        out = run("leave Rita", "join Rita", "bcrefresh Rita");
        assertTrue(out.contains("[chat Rita] Welcome back! You have 115 Battle Coins."), out);
        assertTrue(out.contains("[chat Rita] No external BC changes detected. Your BC is up to date."), out);
        assertTrue(out.contains("[console] ✓ BC refreshed for Rita"), out);
    }

    @Test
    void bcRefreshClampsANegativeResultAtZero() {
        run("join Ned");
        String out = run("fbupdate users " + uuid("Ned") + " bc -90", "as Ned bcrefresh", "getbc Ned");
        assertTrue(out.contains("External change: -100 | New total: 0 BC"), out);
        assertTrue(out.contains("[console] Ned has 0 Battle Coins"), out);
    }

    @Test
    void bcActivityShowsTheLastFiveActivitiesAndTheBalance() {
        run("join Ava", "givebc Ava 1", "givebc Ava 2", "givebc Ava 3", "givebc Ava 4", "givebc Ava 5");
        String out = run("as Ava bcactivity");
        assertTrue(out.contains("[chat Ava] Your last 5 BC activities:"), out);
        assertEquals(5, out.split("\\[chat Ava]   \\[").length - 1, out);
        assertFalse(out.contains("new_player_join_gift"), out);
        assertTrue(out.indexOf("+5 (Console)") < out.indexOf("+1 (Console)"), out);
        assertTrue(out.contains("[chat Ava] Current BC: 25"), out);
    }

    @Test
    void statsShowKillsAndDeathsAndResetStatsClearsThem() {
        run("join Kim", "join Vic", "kill Vic Kim");
        String out = run("as Kim stats", "stats Vic", "resetstats Kim", "as Kim stats", "resetstats");
        assertTrue(out.contains("[chat Kim] Your Stats:") && out.contains("[chat Kim]   Kills: 1"), out);
        assertTrue(out.contains("[console] Vic's Stats:") && out.contains("[console]   Deaths: 1"), out);
        assertTrue(out.contains("[console] Successfully reset stats for Kim in gamemode 'pvp'"), out);
        assertTrue(out.contains("[chat Kim]   Kills: 0"), out);
        assertTrue(out.matches("(?s).*Successfully reset stats for \\d+ online player\\(s\\) in gamemode 'pvp'.*"), out);
    }

    @Test
    void inventoryCommandsEditTheFirestoreList() {
        run("join Ivy");
        String out = run("addinventoryitem Ivy ak47_red", "as Ivy inventory", "removeinventoryitem Ivy missing",
                "removeinventoryitem Ivy ak47_red", "addinventoryitem Ivy cap", "clearinventory Ivy", "as Ivy inventory");
        assertTrue(out.contains("[console] ✓ Added item 'ak47_red' to Ivy's inventory"), out);
        assertTrue(out.contains("[chat Ivy]   - ak47_red"), out);
        assertTrue(out.contains("[console] ✗ Failed to remove item or item not found in inventory"), out);
        assertTrue(out.contains("[console] ✓ Removed item 'ak47_red' from Ivy's inventory"), out);
        assertTrue(out.contains("[console] ✓ Cleared inventory for Ivy"), out);
        assertTrue(out.contains("[chat Ivy] Your inventory is empty."), out);
    }

    @Test
    void gunSkinCommandsEquipOwnedSkinsOnHeldGuns() {
        run("join Gus", "addinventoryitem Gus ak47_red", "give Gus tacz:modern_kinetic_gun GunId=tacz:ak47");
        String out = run("as Gus setgunskin ak47", "as Gus setgunskin ak47 ak47_gold", "as Gus setgunskin ak47 ak47_red",
                "inv Gus", "as Gus gunskins", "as Gus removegunskin ak47", "cleargunskins Gus", "as Gus gunskins");
        assertTrue(out.contains("[chat Gus]   - ak47_red"), out);
        assertTrue(out.contains("[chat Gus] ✗ You don't own this skin! Use /setgunskin ak47 to see available skins."), out);
        assertTrue(out.contains("[chat Gus] ✓ Gun skin equipped: ak47 → ak47_red"), out);
        assertTrue(out.contains("zalnetia:skin_gallery") && out.contains("tacz:modern_kinetic_gun {GunId=tacz:ak47_red}"), out);
        assertTrue(out.contains("[chat Gus]   - ak47 → ak47_red"), out);
        assertTrue(out.contains("[chat Gus] Gun skin reset to default: ak47"), out);
        assertTrue(out.contains("[console] ✓ Cleared all gun skins for Gus"), out);
        assertTrue(out.contains("[chat Gus] You have no custom gun skins configured."), out);
    }

    @Test
    void aFailedReadWhileSettingASkinKeepsTheOtherStoredSkins() throws Exception {
        run("join Flo", "addinventoryitem Flo ak47_red", "addinventoryitem Flo m4_blue", "as Flo setgunskin ak47 ak47_red");
        // The ownership check reads first; the second read, of the stored skins, fails.
        Object real = TestHost.failingFirestore(2, false);
        run("as Flo setgunskin m4 m4_blue");
        ZalneTia.firestore = real;
        String out = run("as Flo gunskins");
        assertTrue(out.contains("[chat Flo]   - ak47 → ak47_red"), out);
    }

    @Test
    void logModsPrintsAValidWhitelistBlock() {
        String out = run("logmods_rzg");
        String json = out.substring(out.indexOf("[console] {") + 10, out.indexOf("}\n}") + 3);
        JsonObject mods = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("whitelisted_mods");
        assertEquals(JsonParser.parseString("{\"zalnetia\": \"1.0.0\"}"), mods);
    }

    @Test
    void loadShopClearsTheCacheAndDownloadsEveryImageAgain() throws Exception {
        assertTrue(run("loadshop_rzg").contains("[ShopImages] Image refresh complete! 2 images cached."));
        Files.delete(Path.of("storage/tshirt.png"));
        try {
            assertTrue(run("loadshop_rzg").contains("[ShopImages] Image refresh complete! 1 images cached."));
        } finally {
            Files.write(Path.of("storage/tshirt.png"), ClientJobsTest.png(2, 2, 0xFF00FF00));
        }
    }

    @Test
    void shopCommandMakesThePlayersClientOpenTheShop() {
        String out = run("as Host shop", "shop");
        assertTrue(out.contains("[packet -> Host] OpenShopPacket{}"), out);
        assertTrue(out.contains("[packet -> Host] GunShopDataPacket{bcBalance=10, items=2 entries}"), out);
        assertTrue(out.contains("[console] Unknown command: shop"), out);
        assertInstanceOf(ShopUI.class, Minecraft.m_91087_().f_91080_);
    }
}
