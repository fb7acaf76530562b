package com.zalnetia;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zalnetia.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeaderboardHologramJobTest {
    @BeforeAll
    static void start() throws Exception {
        JsonObject config = TestHost.config();
        config.addProperty("leaderboard_hologram_enabled", true);
        config.addProperty("leaderboard_hologram_y", 70);
        TestHost.start(true, config);
    }

    static long armorStands(String out) {
        return out.lines().filter(l -> l.startsWith("[entity] armor_stand")).count();
    }

    @Test
    void aJoinAndRefreshLeaderboardShowTheTopKdLinesAsArmorStands() {
        String out = run("join Ada", "join Ben", "kill Ada Ben", "entities");
        assertEquals(0, armorStands(out), out);

        out = run("join Cy", "entities");
        assertEquals(10, armorStands(out), out);
        assertTrue(out.contains("[entity] armor_stand at 0.50 72.00 0.50 name=\"§e§lTOP PLAYERS - K/D\""), out);
        assertTrue(out.contains("[entity] armor_stand at 0.50 71.25 0.50 name=\"§6§l#1 Ben\""), out);
        assertTrue(out.contains("name=\"§7  K/D: §a1.00 §7| Kills: §c1 §7| Deaths: §e0\""), out);
        assertTrue(out.contains("name=\"§f§l#2 Ada\""), out);
        assertFalse(out.contains("Cy\""), out);

        out = run("kill Ada Ben", "refreshleaderboard", "entities");
        assertTrue(out.contains("[console] Refreshing leaderboard data from Firebase..."), out);
        assertEquals(10, armorStands(out), out);
        assertTrue(out.contains("name=\"§7  K/D: §a2.00 §7| Kills: §c2 §7| Deaths: §e0\""), out);
        assertFalse(out.contains("K/D: §a1.00"), out);
    }
}
