package com.zalnetia.firebase;

import com.zalnetia.ServerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Comprehensive examples for GA4Util usage
 *
 * These examples demonstrate:
 * - Configuration setup from ServerConfig
 * - Tracking various events
 * - Validating configuration
 * - Debug mode usage
 * - Integration with game events
 */
public class GA4Example {

    /**
     * Example 1: Simple setup using ServerConfig
     */
    public static GA4Util setupGA4FromServerConfig() {
        // Initialize ServerConfig first
        ServerConfig.load();

        // Check if GA4 is enabled and properly configured
        if (!ServerConfig.isGA4ConfigValid()) {
            // ServerConfig.load() runs on every call, before any GA4 setting is read. This method
            // returns null both when GA4 is disabled and when its settings are invalid.
            System.out.println("GA4 is disabled or not configured properly");
            return null;
        }

        // Create GA4Config from ServerConfig
        GA4Config config = GA4Config.fromServerConfig();
        // This check is still needed, because fromServerConfig returns null whenever ga4Enabled is
        // false.
        if (config == null) {
            System.out.println("Failed to create GA4 config");
            return null;
        }

        // Create and return GA4Util instance
        GA4Util ga4 = config.createGA4Util();

        // Print configuration summary
        System.out.println(ServerConfig.getGA4ConfigSummary());

        return ga4;
    }

    /**
     * Example 2: Basic GA4 setup with hardcoded credentials
     */
    public static void basicExample() {
        // Create configuration with your GA4 credentials
        GA4Config config = new GA4Config()
            .setCredentials(
                "G-XXXXXXXXXX",              // Your Measurement ID
                "your-api-secret-here"       // Your API Secret
            );

        // Create GA4 client
        GA4Util ga4 = config.createGA4Util();

        // Validate configuration
        if (ga4.validateConfiguration()) {
            System.out.println("GA4 configuration is valid!");
        }

        // Generate a client ID from player UUID
        UUID playerUuid = UUID.randomUUID();
        // The UUID is random, so each run reports as a different client.
        String clientId = GA4Util.generateClientId(playerUuid);

        // Track a player kill event using convenience method
        ga4.trackPlayerKill(clientId, "survival", "diamond_sword");

        // Track a custom event with parameters
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("item_name", "Diamond Pickaxe");
        customParams.put("item_count", 1);
        customParams.put("currency", "coins");
        customParams.put("value", 100);
        ga4.sendEvent(clientId, "item_purchased", customParams);
    }

    /**
     * Example 3: Setup with credentials given in code
     */
    public static GA4Util setupGA4FromConfig() {
        // createGA4Util only checks that these strings are non-null and non-empty, so construction
        // succeeds with any such values.
        String measurementId = "G-XXXXXXXXXX";
        String apiSecret = "your-api-secret";

        GA4Config config = new GA4Config()
            .setCredentials(measurementId, apiSecret);

        return config.createGA4Util();
    }

    /**
     * Example 4: Complete setup using ServerConfig
     */
    public static void completeSetupExample() {
        // Setup GA4 from ServerConfig
        GA4Util ga4 = setupGA4FromServerConfig();
        // Null covers both disabled and invalid settings, and all tracking below is then skipped.
        if (ga4 == null) {
            System.out.println("GA4 is not available");
            return;
        }

        // Generate client ID
        UUID playerUuid = UUID.randomUUID();
        String clientId = GA4Util.generateClientId(playerUuid);

        // Track with current game mode from ServerConfig
        ga4.trackPlayerKill(clientId, ServerConfig.gameMode, "diamond_sword");

        // Track custom event
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("item_name", "Diamond Pickaxe");
        customParams.put("value", 100);
        ga4.sendEvent(clientId, "item_purchased", customParams);
    }

    /**
     * Example 5: Track player session
     */
    public static void trackPlayerSession(GA4Util ga4, UUID playerUuid, String gameMode) {
        // The client ID is derived on each call from the UUID passed in.
        String clientId = GA4Util.generateClientId(playerUuid);

        // Track game start when player joins
        ga4.trackGameStart(clientId, gameMode);

        // Track game end when player leaves (duration in seconds)
        long sessionDuration = 1800; // 30 minutes
        ga4.trackGameEnd(clientId, gameMode, sessionDuration);
    }

    /**
     * Example 6: Track combat events
     */
    public static void trackCombatEvents(GA4Util ga4, UUID playerUuid, String gameMode) {
        String clientId = GA4Util.generateClientId(playerUuid);

        // Track player kill
        ga4.trackPlayerKill(clientId, gameMode, "bow");

        // Track player death
        ga4.trackPlayerDeath(clientId, gameMode, "fall_damage");
    }

    /**
     * Example 7: Track custom game events
     */
    public static void trackCustomEvents(GA4Util ga4, UUID playerUuid) {
        String clientId = GA4Util.generateClientId(playerUuid);

        // Custom event example
        Map<String, Object> zoneParams = new HashMap<>();
        zoneParams.put("zone_name", "RedZone_Alpha");
        zoneParams.put("zone_level", 5);
        ga4.sendEvent(clientId, "zone_entered", zoneParams);

        // Achievement tracking
        ga4.trackAchievement(clientId, "first_kill", 1);

        // Custom game event
        Map<String, Object> coinParams = new HashMap<>();
        coinParams.put("amount", 50);
        coinParams.put("source", "mob_drop");
        ga4.sendEvent(clientId, "coins_earned", coinParams);
    }

    /**
     * Example 8: Debug mode usage
     */
    public static void debugExample() {
        GA4Config config = new GA4Config()
            .setCredentials("G-XXXXXXXXXX", "your-api-secret");

        GA4Util ga4 = config.createGA4Util();

        // Send event with debug mode enabled
        Map<String, Object> params = new HashMap<>();
        params.put("test_param", "test_value");

        // This client ID is a raw random UUID string, not one produced by generateClientId.
        String testClientId = UUID.randomUUID().toString();
        // The boolean result is only printed, not acted on.
        boolean success = ga4.sendEvent(testClientId, "test_event", params, true);
        System.out.println("Debug event sent: " + success);
    }
}
