package com.zalnetia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.zalnetia.TestHost.run;
import static com.zalnetia.TestHost.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerSessionJobsTest {
    @BeforeAll
    static void start() throws Exception {
        JsonObject config = TestHost.config();
        config.add("gun_skins", JsonParser.parseString("{\"tacz:ak47\": {\"default_skin_image\": \"https://img.example/ak47.png\","
                + "\"variants\": [{\"id\": \"ak47_red\", \"image_url\": \"https://img.example/ak47_red.png\", \"price_bc\": 30},"
                + "{\"id\": \"ak47_blue\", \"image_url\": \"https://img.example/ak47_blue.png\", \"price_bc\": 30}]}}"));
        TestHost.start(true, config);
    }

    @Test
    void joinCreatesANewPlayerWithGiftAndItemsAndWelcomesAReturningOneWithSkinsApplied() {
        String out = run("join Nia", "inv Nia", "fbread users " + uuid("Nia"));
        assertTrue(out.contains("GA4 event game_start client=" + uuid("Nia")), out);
        assertTrue(out.contains("GA4 event first_join client=" + uuid("Nia")), out);
        assertTrue(out.contains("[chat Nia] Welcome to the server! You've been gifted 10 Battle Coins!"), out);
        assertTrue(out.contains("[chat Nia] Use /lobby to get back to the lobby."), out);
        assertTrue(out.contains("[packet -> Nia] StatsHUDConfigPacket{showStatsHUD=true}"), out);
        assertTrue(out.contains("[packet -> Nia] StatsUpdatePacket{kills=0, deaths=0}"), out);
        assertTrue(out.contains("[packet -> Nia] GetBCUrlPacket{getBCUrl=https://shop.example/bc}"), out);
        assertTrue(out.contains("[inv Nia] slot 0 (held): 1 zalnetia:redzone_shop"), out);
        assertTrue(out.contains("[inv Nia] slot 1: 1 zalnetia:skin_gallery"), out);
        assertTrue(out.matches("(?s).*Document found: \\{[^\\n]*bc=10.*"), out);
        assertEquals(List.of(10L), CoinEventJobsTest.activities(uuid("Nia"), "new_player_join_gift"));

        run("addinventoryitem Nia ak47_red", "as Nia setgunskin ak47 ak47_red", "give Nia tacz:modern_kinetic_gun GunId=tacz:ak47", "leave Nia");
        out = run("join Nia", "inv Nia");
        assertTrue(out.contains("[chat Nia] Welcome back! You have 10 Battle Coins."), out);
        assertFalse(out.contains("gifted"), out);
        assertTrue(out.contains("[inv Nia] slot 2: 1 tacz:modern_kinetic_gun {GunId=tacz:ak47_red}"), out);
        assertFalse(out.contains("slot 3"), out);
    }

    @Test
    void leaveDepositsCarriedCoinsSavesTheDeltaWithAnActivityAndEndsTheSession() throws Exception {
        run("join Lea", "give Lea zalnetia:battle_coin 2 bcValue=5");
        Thread.sleep(1100);
        String out = run("leave Lea", "fbread users " + uuid("Lea"));
        assertTrue(out.contains("GA4 event game_end client=" + uuid("Lea")), out);
        assertTrue(out.matches("(?s).*Document found: \\{[^\\n]*bc=20.*"), out);
        assertEquals(List.of(10L), CoinEventJobsTest.activities(uuid("Lea"), "added_from_gameplay"));
    }

    @Test
    void aDeltaWhoseSaveFailedIsKeptForTheNextJoinAndSaved() throws Exception {
        run("join Ida", "givebc Ida 40");
        Object real = TestHost.failingFirestore(0, true);
        run("leave Ida");
        ZalneTia.firestore = real;
        String out = run("join Ida", "leave Ida", "fbread users " + uuid("Ida"));
        assertTrue(out.contains("[chat Ida] Welcome back! You have 50 Battle Coins."), out);
        assertTrue(out.matches("(?s).*Document found: \\{[^\\n]*bc=50.*"), out);
    }

    @Test
    void respawnReloadsFirestoreDataGivesTheItemsAgainAndSendsStats() {
        run("join Rae", "kill Rae", "toss Rae 0", "fbupdate users " + uuid("Rae") + " bc 77");
        String out = run("respawn Rae", "inv Rae");
        assertTrue(out.contains("[chat Rae] Welcome back! You have 77 Battle Coins."), out);
        assertTrue(out.contains("[packet -> Rae] StatsUpdatePacket{kills=0, deaths=1}"), out);
        assertTrue(out.contains("zalnetia:redzone_shop"), out);
    }

    @Test
    void equippingARegisteredGunSwapsItToTheChosenOwnedSkin() {
        run("join Sam", "addinventoryitem Sam ak47_red", "as Sam setgunskin ak47 ak47_red", "give Sam tacz:modern_kinetic_gun GunId=tacz:ak47");
        String out = run("hold Sam 2", "inv Sam");
        assertTrue(out.contains("[inv Sam] slot 2 (held): 1 tacz:modern_kinetic_gun {GunId=tacz:ak47_red, SkinSwapChecked=1}"), out);

        out = run("addinventoryitem Sam ak47_blue", "as Sam setgunskin ak47 ak47_blue", "inv Sam", "as Sam setgunskin ak47 default", "inv Sam");
        assertTrue(out.contains("[inv Sam] slot 2 (held): 1 tacz:modern_kinetic_gun {GunId=tacz:ak47_blue, SkinSwapChecked=1}"), out);
        assertTrue(out.contains("[inv Sam] slot 2 (held): 1 tacz:modern_kinetic_gun {GunId=tacz:ak47, SkinSwapChecked=1}"), out);
    }

    @Test
    void onlyRegisteredGunsAndSkinsStillOwnedAreSwapped() {
        run("join Uma", "addinventoryitem Uma ak47_red", "addinventoryitem Uma m4_blue", "as Uma setgunskin ak47 ak47_red",
                "as Uma setgunskin m4 m4_blue", "removeinventoryitem Uma ak47_red",
                "give Uma tacz:modern_kinetic_gun GunId=tacz:ak47", "give Uma tacz:modern_kinetic_gun GunId=tacz:m4");
        String out = run("hold Uma 2", "hold Uma 3", "inv Uma");
        assertTrue(out.contains("[inv Uma] slot 2: 1 tacz:modern_kinetic_gun {GunId=tacz:ak47, SkinSwapChecked=1}"), out);
        assertTrue(out.contains("[inv Uma] slot 3 (held): 1 tacz:modern_kinetic_gun {GunId=tacz:m4, SkinSwapChecked=1}"), out);
    }
}
