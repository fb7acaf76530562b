package com.zalnetia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnetia.firebase.FirestoreConfig;
import com.zalnetia.firebase.FirestoreExample;
import com.zalnetia.firebase.FirestoreQuery;
import com.zalnetia.firebase.FirestoreUtil;
import com.zalnetia.firebase.GA4Example;
import com.zalnetia.network.GunShopDataPacket.ItemType;
import com.zalnetia.shop.GunSkinShopService;
import com.zalnetia.shop.GunSkinShopService.PurchaseResult.Status;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.google.GoogleServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.zalnetia.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FirebaseJobsTest {
    @BeforeAll
    static void start() throws Exception {
        JsonObject config = TestHost.config();
        config.add("gun_skins", JsonParser.parseString("{\"tacz:ak47\": {\"variants\": [{\"id\": \"ak47_red\", \"price_bc\": 30}]}}"));
        config.add("merchandise", JsonParser.parseString("[{\"id\": \"tshirt\", \"price_bc\": 100}]"));
        TestHost.start(false, config);
        run("join Paula");
    }

    @Test
    void modStartSignsInTestReadsValidatesGa4AndRegistersEverything() {
        String start = TestHost.output();
        assertTrue(start.contains("[google] token issued to server@demo-project.iam.gserviceaccount.com"), start);
        assertTrue(start.contains("[google] firestore GET documents/_test/connection -> 404"), start);
        assertTrue(start.contains("[google] GA4 debug validationMessages=0"), start);
        assertTrue(start.contains("[packet -> Paula] StatsHUDConfigPacket{showStatsHUD=true}"), start);
        assertTrue(run("helpgame").contains("[console] /fbread <collection> <document> - Read a document from Firestore"));
    }

    @Test
    void firestoreCommandsRoundTripADocument() {
        String out = run("fbwrite notes n1 score 5", "fbupdate notes n1 title hello world", "fbread notes n1",
                "fbdelete notes n1", "fbread notes n1");
        assertTrue(out.contains("[console] Successfully wrote to notes/n1"), out);
        assertTrue(out.contains("[console] Successfully updated notes/n1"), out);
        assertTrue(out.matches("(?s).*Document found: \\{.*score=5.*"), out);
        assertTrue(out.contains("title=hello world"), out);
        assertTrue(out.contains("[console] Successfully deleted notes/n1"), out);
        assertTrue(out.contains("[console] Document not found: notes/n1"), out);
    }

    @Test
    void fbTestSucceedsAndFbRefreshRecoversFromARevokedToken() throws Exception {
        String out = run("fbtest");
        assertTrue(out.contains("✓ Firebase connection successful!"), out);
        assertTrue(out.contains("✓ Firebase write test successful!"), out);

        int port = TestHost.google.port();
        TestHost.google.stop();
        TestHost.google = GoogleServices.start(port, Path.of("storage"), 3600);
        out = run("fbtest", "fbrefresh", "fbtest");
        assertTrue(out.contains("✗ Firebase authentication failed! Access token may have expired. Try /fbrefresh"), out);
        assertTrue(out.contains("[console] Firebase authentication refreshed successfully!"), out);
        assertTrue(out.contains("✓ Firebase write test successful!"), out);
    }

    @Test
    void downloadConfigFetchesStorageConfigAndReloads() throws Exception {
        Files.writeString(Path.of("storage/config.json"),
                "{\"gun_skins\": {\"tacz:m4\": {\"variants\": [{\"id\": \"m4_gold\", \"price_bc\": 70}]}}, \"merchandise\": []}");
        run("downloadconfig_rzg");
        TestHost.waitFor("[console] [ZalneTia] Config reloaded! Gun skins, merchandise, and whitelisted mods updated.");
        String file = Files.readString(Path.of("config/redzone_config.json"));
        assertTrue(file.contains("m4_gold") && !file.contains("ak47_red"), file);
        assertTrue(file.contains("\"firebase_project_id\": \"demo-project\""), file);
        assertEquals("m4_gold", ServerConfig.gunSkinShopItems.get(0).getSkinId());
    }

    @Test
    void purchaseChargesOwnsAndLogsOrRefuses() {
        ServerPlayer paula = Minecraft.m_91087_().f_91074_.getServerPlayer();
        run("givebc Paula 40");
        String uuid = paula.m_20148_().toString();
        GunSkinShopService.PurchaseResult bought = GunSkinShopService.purchase(paula, "ak47_red", ItemType.GUN_SKIN);
        assertEquals(List.of(Status.SUCCESS, 20, 30), List.of(bought.status, bought.remainingBC, bought.priceRequired));
        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
        assertEquals(List.of("ak47_red"), firestore.readDocument("users", uuid).orElseThrow().get("inventory"));
        List<Map<String, Object>> logged = firestore.runQuery(new FirestoreQuery("bc_activities").where("source", "EQUAL", "shop_purchase"));
        assertEquals(List.of(uuid, 30L, "ak47_red", "SNK_02"),
                List.of(logged.get(0).get("playerUUID"), logged.get(0).get("amount"), logged.get(0).get("context"), logged.get(0).get("id")));

        assertEquals(Status.ALREADY_OWNED, GunSkinShopService.purchase(paula, "ak47_red", ItemType.GUN_SKIN).status);
        GunSkinShopService.PurchaseResult shirt = GunSkinShopService.purchase(paula, "tshirt", ItemType.MERCHANDISE);
        assertEquals(List.of(Status.INSUFFICIENT, 20, 100), List.of(shirt.status, shirt.remainingBC, shirt.priceRequired));
        assertEquals(Status.NOT_FOUND, GunSkinShopService.purchase(paula, "nope", ItemType.GUN_SKIN).status);
        assertEquals(20, paula.getPersistentData().m_128451_("battleCoins"));
    }

    @Test
    void firestoreExampleAndGa4ExampleRunAgainstTheStandIn() {
        FirestoreExample.main(new String[0]);
        GA4Example.basicExample();
        String out = TestHost.output();
        assertTrue(out.contains("Player leveled up to: 6"), out);
        assertTrue(out.contains("Awarded 100 coins to 2 players"), out);
        assertTrue(out.contains("GA4 configuration is valid!"), out);
        assertTrue(out.contains("[google] GA4 event player_kill client="), out);

        FirestoreConfig config = new FirestoreConfig().setProject("your-project-id", "web-key");
        assertFalse(config.authenticateWithCustomToken(""));
        assertTrue(config.authenticateWithCustomToken("token-from-our-backend"));
        assertTrue(config.createFirestoreUtil().readDocument("players", "player123").isPresent());
    }
}
