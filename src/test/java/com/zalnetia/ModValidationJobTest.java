package com.zalnetia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zalnetia.TestHost.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModValidationJobTest {
    private static JsonObject config;

    @BeforeAll
    static void start() throws Exception {
        config = TestHost.config();
        config.addProperty("mod_validation_enabled", true);
        TestHost.start(false, config);
    }

    /**
     * Reloads the config with this whitelist and lets Ann, the client's local player, join; her
     * client answers the mod list request. Ann leaves again if she was let in.
     */
    private static String joinWith(boolean strict, String whitelist) throws Exception {
        config.addProperty("strict_mod_version_matching", strict);
        config.add("whitelisted_mods", JsonParser.parseString(whitelist));
        TestHost.writeConfig(config);
        String out = run("loadjson_rzg", "join Ann");
        if (!out.contains("disconnected")) run("leave Ann");
        return out;
    }

    @Test
    void theClientsModListIsCheckedAgainstTheWhitelistAndAFailureKicks() throws Exception {
        String out = joinWith(true, "{\"zalnetia\": \"1.0.0\"}");
        assertTrue(out.contains("[packet -> Ann] ModValidationCheckPacket{}"), out);
        assertTrue(out.contains("[packet <- Ann] ModListPacket{mods=1 entries}"), out);
        assertFalse(out.contains("disconnected"), out);

        out = joinWith(true, "{\"tacz\": \"1.2.0\"}");
        assertTrue(out.contains("[connection Ann] disconnected: §cMod Validation Failed:\n§cExtra mods installed: §7zalnetia v1.0.0\n"
                + "§cMissing required mods: §7tacz"), out);
        assertTrue(out.contains("[host] Ann left the game"), out);
    }

    @Test
    void strictMatchingKicksAVersionMismatchAndLenientMatchingLetsItIn() throws Exception {
        String out = joinWith(true, "{\"zalnetia\": \"2.0.0\"}");
        assertTrue(out.contains("[connection Ann] disconnected: §cMod Validation Failed:\n"
                + "§cMod version mismatches: §7zalnetia (client: 1.0.0, server: 2.0.0)"), out);

        out = joinWith(false, "{\"zalnetia\": \"2.0.0\"}");
        assertTrue(out.contains("[packet <- Ann] ModListPacket{mods=1 entries}"), out);
        assertFalse(out.contains("disconnected"), out);
    }
}
