package com.zalnetia;

import com.zalnetia.firebase.FirestoreQuery;
import com.zalnetia.firebase.FirestoreUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zalnetia.TestHost.run;
import static com.zalnetia.TestHost.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoinEventJobsTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(true, TestHost.config());
    }

    /**
     * The bc_activities documents of one player (or SYSTEM) from one source.
     */
    static List<Map<String, Object>> activityDocs(String playerUUID, String source) {
        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
        return firestore.runQuery(new FirestoreQuery("bc_activities").where("playerUUID", "EQUAL", playerUUID))
                .stream().filter(d -> source.equals(d.get("source"))).toList();
    }

    static List<Long> activities(String playerUUID, String source) {
        return activityDocs(playerUUID, source).stream().map(d -> (Long) d.get("amount")).toList();
    }

    /**
     * Picks up whatever other tests left lying in the world.
     */
    private static void sweep() {
        run("join Broom", "pickup Broom");
    }

    @Test
    void deathDepositsTaxesDropsSavesAndCountsTheKill() {
        run("join Dan", "join Kim", "givebc Dan 40", "give Dan zalnetia:battle_coin 1 bcValue=50");
        String out = run("kill Dan Kim", "inv Dan", "fbread users " + uuid("Dan"),
                "fbread pvp_stats " + uuid("Dan"), "fbread leaderboard_stats " + uuid("Kim"));
        // 10 + 40 + 50 deposited = 100, tax 1 = 99, drop floor(99 * 0.15) = 14, left 85
        assertTrue(out.contains("[packet -> Dan] DeathBCPacket{bc=85}"), out);
        assertFalse(out.contains("[inv Dan] slot 2"), out);
        assertTrue(out.contains("[chat Kim] You got a kill! Total kills: 1"), out);
        assertTrue(out.contains("[packet -> Kim] StatsUpdatePacket{kills=1, deaths=0}"), out);
        assertTrue(out.contains("GA4 event player_death client=" + uuid("Dan")), out);
        assertTrue(out.contains("GA4 event player_kill client=" + uuid("Kim")), out);
        assertTrue(out.matches("(?s).*Document found: \\{[^\\n]*bc=85.*"), out);
        assertTrue(out.matches("(?s).*Document found: \\{[^\\n]*deaths=1.*"), out);
        assertTrue(out.matches("(?s).*Document found: \\{[^\\n]*kills=1.*"), out);
        assertEquals(List.of(1L), activities(uuid("Dan"), "death_tax"));
        assertEquals(List.of(14L), activities(uuid("Dan"), "death_drop"));
    }

    @Test
    void largeDropsAreBundledIntoFewCoinsAndAnEmptyBalancePaysNoTax() {
        run("join Big", "givebc Big 990");
        String out = run("kill Big", "entities");
        Matcher left = Pattern.compile("DeathBCPacket\\{bc=(\\d+)}").matcher(out);
        assertTrue(left.find(), out);
        Matcher coin = Pattern.compile("droppedBy=" + uuid("Big") + ", bcValue=(\\d+)").matcher(out);
        int coins = 0, sum = 0;
        while (coin.find()) {
            coins++;
            sum += Integer.parseInt(coin.group(1));
        }
        int drop = 999 - Integer.parseInt(left.group(1));
        assertTrue(drop >= 100 && coins > 1 && coins <= 15, out);
        assertEquals(drop, sum, out);

        out = run("join Zed", "setbc Zed 0", "kill Zed", "entities");
        assertTrue(out.contains("[packet -> Zed] DeathBCPacket{bc=0}"), out);
        assertFalse(out.contains("droppedBy=" + uuid("Zed")), out);
        assertEquals(List.of(), activities(uuid("Zed"), "death_tax"));
    }

    @Test
    void pickingUpACoinCreditsItsValueAndLogsTheCollection() {
        sweep();
        run("join Pia", "join Quin", "give Pia zalnetia:battle_coin 2 bcValue=7", "toss Pia 2");
        String out = run("pickup Quin", "getbc Quin", "entities");
        assertTrue(out.contains("[chat Quin] +14 BC"), out);
        assertTrue(out.contains("[console] Quin has 24 Battle Coins"), out);
        assertFalse(out.contains("[entity]"), out);
        List<Map<String, Object>> docs = activityDocs(uuid("Quin"), "player_drop");
        assertEquals(1, docs.size(), docs.toString());
        assertEquals(List.of("collect", 14L, uuid("Pia")), List.of(docs.get(0).get("eventKind"), docs.get(0).get("amount"), docs.get(0).get("context")));
    }

    @Test
    void tossedCoinsNameTheirDropperAndExpiredOnesAreLoggedOnceFiftyAddUp() {
        sweep();
        run("join Tia", "give Tia zalnetia:battle_coin 3 bcValue=10");
        String out = run("toss Tia 2", "entities", "expire");
        assertTrue(out.contains("3 zalnetia:battle_coin {bcValue=10, droppedBy=" + uuid("Tia") + ", coinSource=player_drop}"), out);
        assertEquals(List.of(), activities("SYSTEM", "bc_despawn"));
        run("give Tia zalnetia:battle_coin 2 bcValue=10", "toss Tia 2", "expire");
        assertEquals(List.of(50L), activities("SYSTEM", "bc_despawn"));
    }
}
