package com.zalnetia;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zalnetia.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerStoppingJobTest {
    @BeforeAll
    static void start() throws Exception {
        JsonObject config = TestHost.config();
        config.addProperty("leaderboard_hologram_enabled", true);
        config.addProperty("leaderboard_hologram_update_interval", 1);
        TestHost.start(true, config);
    }

    static boolean updaterRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("LeaderboardHologram-Updater"));
    }

    @Test
    void stoppingRemovesTheAutoUpdatedHologramStopsTheUpdaterAndClearsTheState() throws Exception {
        run("join Ada", "join Ben", "kill Ada Ben");
        String out = "";
        for (int i = 0; i < 50 && !out.contains("#1 Ben"); i++) {
            Thread.sleep(100);
            out = run("entities");
        }
        assertTrue(out.contains("name=\"§6§l#1 Ben\"") && updaterRunning(), out);

        out = run("stop", "entities", "refreshleaderboard");
        for (int i = 0; i < 20 && updaterRunning(); i++) Thread.sleep(100);
        assertFalse(updaterRunning());
        assertEquals(0, LeaderboardHologramJobTest.armorStands(out), out);
        assertTrue(out.contains("[console] Firebase is not available!"), out);
    }
}
