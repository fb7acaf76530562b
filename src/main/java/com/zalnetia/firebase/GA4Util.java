package com.zalnetia.firebase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Utility class for interacting with Google Analytics 4 (GA4) Measurement Protocol.
 * Sends events from Minecraft server to GA4 for analytics tracking.
 */
public class GA4Util {
    
    private final String measurementId;
    private final String apiSecret;
    private final String firebaseAppId;
    private final HttpClient httpClient;
    /**
     * Default false, so events go to the production endpoint until setDebugMode(true) is called.
     */
    private boolean debugMode = false; // Debug mode for local testing
    
    private static final String GA4_ENDPOINT = System.getProperty("zalnetia.api.base", "https://www.google-analytics.com") + "/mp/collect";
    private static final String GA4_DEBUG_ENDPOINT = System.getProperty("zalnetia.api.base", "https://www.google-analytics.com") + "/debug/mp/collect";
    
    /**
     * Constructor for GA4Util
     * 
     * @param measurementId GA4 Measurement ID
     * @param apiSecret GA4 Measurement Protocol API Secret
     * @param firebaseAppId Firebase App ID for app streams, can be empty for web streams
     */
    public GA4Util(String measurementId, String apiSecret, String firebaseAppId) {
        this.measurementId = measurementId;
        this.apiSecret = apiSecret;
        this.firebaseAppId = firebaseAppId;
        // One client is built per instance and shared by every send; it only bounds connecting,
        // and each request adds its own 10-second timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }
    
    /**
     * Send an event to GA4 using the current debug mode setting
     * 
     * @param clientId Unique client identifier (Minecraft player UUID)
     * @param eventName Event name (e.g., "player_kill", "player_death")
     * @param eventParams Event parameters as key-value pairs
     * @return true if event was sent successfully
     */
    public boolean sendEvent(String clientId, String eventName, Map<String, Object> eventParams) {
        // Reads the flag at call time, so a setDebugMode change affects the next send, not one
        // already in progress.
        return sendEvent(clientId, eventName, eventParams, debugMode);
    }
    
    /**
     * Enable or disable debug mode for local testing
     * Debug mode validates the payload and returns validation messages
     * 
     * @param debugMode true to enable debug mode, false for production
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
    
    /**
     * Check if debug mode is enabled
     * @return true if debug mode is enabled
     */
    public boolean isDebugMode() {
        return debugMode;
    }
    
    /**
     * Send an event to GA4 with debug mode support
     * 
     * @param clientId Unique client identifier (Minecraft player UUID)
     * @param eventName Event name (e.g., "player_kill", "player_death")
     * @param eventParams Event parameters as key-value pairs
     * @param useDebugMode Whether to use the debug endpoint for validation
     * @return true if event was sent successfully
     */
    public boolean sendEvent(String clientId, String eventName, Map<String, Object> eventParams, boolean useDebugMode) {
        // Blocking call: the calling thread waits for the HTTP response. Any failure comes back as
        // false, never as an exception.
        try {
            JsonObject payload = buildEventPayload(clientId, eventName, eventParams);
            String endpoint = useDebugMode ? GA4_DEBUG_ENDPOINT : GA4_ENDPOINT;
            // Both values go into the query string exactly as given, so they must not contain
            // characters that need URL escaping.
            String url = String.format("%s?measurement_id=%s&api_secret=%s", 
                endpoint, measurementId, apiSecret);
            
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();
            
            HttpResponse<String> response = httpClient.send(request, 
                HttpResponse.BodyHandlers.ofString());
            
            // Only a 200 from the debug endpoint prints its body. Any other status falls through
            // to the plain status check below.
            if (useDebugMode && response.statusCode() == 200) {
                System.out.println("GA4 Debug Response: " + response.body());
                return true;
            }
            
            // Both 200 and 204 count as success. Every other status, including redirects, returns
            // false.
            return response.statusCode() == 204 || response.statusCode() == 200;
            
        } catch (IOException | InterruptedException e) {
            // I/O errors and interruption are logged, and the interrupt is kept for the caller.
            // The caller sees false in both cases.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            System.err.println("Failed to send GA4 event: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Track a player kill event
     * 
     * @param playerId Player UUID
     * @param gameMode Game mode where the kill occurred
     * @param weaponType Type of weapon used
     * @return true if event was sent successfully
     */
    public boolean trackPlayerKill(String playerId, String gameMode, String weaponType) {
        Map<String, Object> params = new HashMap<>();
        params.put("game_mode", gameMode);
        params.put("weapon_type", weaponType);
        
        // The player ID becomes the GA4 client_id for this event.
        return sendEvent(playerId, "player_kill", params);
    }
    
    /**
     * Track a player death event
     * 
     * @param playerId Player UUID
     * @param gameMode Game mode where the death occurred
     * @param causeType Cause of death
     * @return true if event was sent successfully
     */
    public boolean trackPlayerDeath(String playerId, String gameMode, String causeType) {
        Map<String, Object> params = new HashMap<>();
        params.put("game_mode", gameMode);
        params.put("death_cause", causeType);
        
        return sendEvent(playerId, "player_death", params);
    }
    
    /**
     * Track first time player joins/starts playing
     * 
     * @param playerId Player UUID
     * @param gameMode Game mode
     * @return true if event was sent successfully
     */
    public boolean trackFirstJoin(String playerId, String gameMode) {
        Map<String, Object> params = new HashMap<>();
        params.put("game_mode", gameMode);
        
        return sendEvent(playerId, "first_join", params);
    }
    
    /**
     * Track game start/join event
     * 
     * @param playerId Player UUID
     * @param gameMode Game mode being joined
     * @return true if event was sent successfully
     */
    public boolean trackGameStart(String playerId, String gameMode) {
        Map<String, Object> params = new HashMap<>();
        params.put("game_mode", gameMode);
        
        return sendEvent(playerId, "game_start", params);
    }

    /**
     * Track game end event
     * 
     * @param playerId Player UUID
     * @param gameMode Game mode that ended
     * @param playTimeSeconds Total play time in seconds
     * @return true if event was sent successfully
     */
    public boolean trackGameEnd(String playerId, String gameMode, long playTimeSeconds) {
        Map<String, Object> params = new HashMap<>();
        params.put("game_mode", gameMode);
        // Sent as a JSON number. Callers pass seconds, not milliseconds.
        params.put("session_duration", playTimeSeconds);
        
        return sendEvent(playerId, "game_end", params);
    }
    
    /**
     * Track achievement unlocked
     * 
     * @param playerId Player UUID
     * @param achievementName Name of the achievement
     * @param achievementValue Achievement value (optional)
     * @return true if event was sent successfully
     */
    public boolean trackAchievement(String playerId, String achievementName, Integer achievementValue) {
        Map<String, Object> params = new HashMap<>();
        params.put("achievement_name", achievementName);
        // A null value leaves the "value" key out entirely rather than sending null.
        if (achievementValue != null) {
            params.put("value", achievementValue);
        }
        
        return sendEvent(playerId, "achievement_unlocked", params);
    }
    
    /**
     * Build the JSON payload for the GA4 Measurement Protocol request
     */
    private JsonObject buildEventPayload(String clientId, String eventName, Map<String, Object> eventParams) {
        JsonObject payload = new JsonObject();
        payload.addProperty("client_id", clientId);
        
        // For Firebase app streams, include app_instance_id if available
        if (firebaseAppId != null && !firebaseAppId.isEmpty()) {
            // Added only when the app ID is non-null and non-empty. Otherwise the payload has only
            // client_id and events.
            payload.addProperty("app_instance_id", firebaseAppId);
        }
        
        JsonArray events = new JsonArray();
        JsonObject event = new JsonObject();
        event.addProperty("name", eventName);
        
        // A null or empty map drops "params", so the event carries only its name.
        if (eventParams != null && !eventParams.isEmpty()) {
            JsonObject params = new JsonObject();
            for (Map.Entry<String, Object> entry : eventParams.entrySet()) {
                Object value = entry.getValue();
                // Only String, Number and Boolean values are copied. Null values and any other
                // type are silently skipped, so a map of such values yields an empty params
                // object.
                if (value instanceof String) {
                    params.addProperty(entry.getKey(), (String) value);
                } else if (value instanceof Number) {
                    params.addProperty(entry.getKey(), (Number) value);
                } else if (value instanceof Boolean) {
                    params.addProperty(entry.getKey(), (Boolean) value);
                }
            }
            event.add("params", params);
        }
        
        // Each request carries exactly one event.
        events.add(event);
        payload.add("events", events);
        
        return payload;
    }
    
    /**
     * Generate a client ID from UUID
     */
    public static String generateClientId(UUID uuid) {
        // The UUID must be non-null. The result is its standard 36-character hyphenated form, e.g.
        // "123e4567-e89b-12d3-a456-426614174000".
        return uuid.toString();
    }
    
    /**
     * Test method to validate configuration and credentials
     * This makes a test request to the debug endpoint to validate the setup
     * 
     * @return true if configuration appears valid
     */
    public boolean validateConfiguration() {
        Map<String, Object> testParams = new HashMap<>();
        testParams.put("test", "config_validation");
        
        // Use a test client ID
        String testClientId = UUID.randomUUID().toString();
        
        // Always uses the debug endpoint, whatever debugMode is set to. The random client ID means
        // the test is not attached to a real player.
        return sendEvent(testClientId, "config_test", testParams, true);
    }
}
