package com.zalnetia.firebase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Example usage of FirestoreUtil for a typical game scenario.
 * This demonstrates common use cases for player data, match results, and leaderboards.
 */
public class FirestoreExample {
    private final FirestoreUtil firestore;

    public FirestoreExample(FirestoreUtil firestore) {
        this.firestore = firestore;
    }

    /**
     * Example: Save player profile
     */
    public void createPlayerProfile(String playerId, String username, int level, int coins) {
        Map<String, Object> playerData = new HashMap<>();
        playerData.put("username", username);
        playerData.put("level", level);
        playerData.put("coins", coins);
        playerData.put("createdAt", System.currentTimeMillis());
        playerData.put("lastSeen", System.currentTimeMillis());

        boolean success = firestore.writeDocument("players", playerId, playerData);
        if (success) {
            System.out.println("Player profile created for: " + username);
        } else {
            System.out.println("Failed to create player profile");
        }
    }

    /**
     * Example: Get player profile
     */
    public Optional<Map<String, Object>> getPlayerProfile(String playerId) {
        return firestore.readDocument("players", playerId);
    }

    /**
     * Example: Update player coins
     */
    public void updatePlayerCoins(String playerId, int newCoins) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("coins", newCoins);
        updates.put("lastSeen", System.currentTimeMillis());

        boolean success = firestore.updateDocument("players", playerId, updates);
        if (success) {
            System.out.println("Updated coins for player: " + playerId);
        } else {
            System.out.println("Failed to update player coins");
        }
    }

    /**
     * Example: Level up player
     */
    public void levelUpPlayer(String playerId) {
        // The read and the update are separate requests. Two concurrent calls can both read level
        // 5 and both write 6.
        Optional<Map<String, Object>> currentProfile = firestore.readDocument("players", playerId);
        if (currentProfile.isPresent()) {
            Map<String, Object> profile = currentProfile.get();
            // The value is cast to Number so that any numeric type read back works. The default of
            // 1 applies only when the key is absent. A key that is present but holds null fails on
            // intValue.
            int currentLevel = ((Number) profile.getOrDefault("level", 1)).intValue();
            
            Map<String, Object> updates = new HashMap<>();
            updates.put("level", currentLevel + 1);
            updates.put("lastSeen", System.currentTimeMillis());

            firestore.updateDocument("players", playerId, updates);
            System.out.println("Player leveled up to: " + (currentLevel + 1));
        }
    }

    /**
     * Example: Record match result
     */
    public void recordMatch(String winnerId, String loserId, int duration, String gameMode) {
        Map<String, Object> matchData = new HashMap<>();
        matchData.put("winnerId", winnerId);
        matchData.put("loserId", loserId);
        matchData.put("duration", duration);
        matchData.put("gameMode", gameMode);
        matchData.put("timestamp", System.currentTimeMillis());

        // A null matchId is taken as failure, and nothing is printed.
        String matchId = firestore.createDocument("matches", matchData);
        if (matchId != null) {
            System.out.println("Match recorded with ID: " + matchId);
        }
    }

    /**
     * Example: Get top players by level
     */
    public List<Map<String, Object>> getTopPlayersByLevel(int limit) {
        // Level comes first and coins only break ties. Firestore leaves out documents that lack an
        // ordered field, and a multi-field order needs a composite index.
        FirestoreQuery query = new FirestoreQuery("players")
            .orderByDesc("level")
            .orderByDesc("coins") // Secondary sort
            .limit(limit);

        return firestore.runQuery(query);
    }

    /**
     * Example: Get players at a specific level
     */
    public List<Map<String, Object>> getPlayersByLevel(int level) {
        // An equality filter combined with ordering on another field needs a Firestore composite
        // index.
        FirestoreQuery query = new FirestoreQuery("players")
            .where("level", "EQUAL", level)
            .orderByDesc("coins");

        return firestore.runQuery(query);
    }

    /**
     * Example: Get recent matches for a player
     */
    public List<Map<String, Object>> getPlayerMatches(String playerId) {
        // Note: This is a simplified query that only matches games the player won.
        
        FirestoreQuery winnerQuery = new FirestoreQuery("matches")
            .where("winnerId", "EQUAL", playerId)
            .orderByDesc("timestamp");

        return firestore.runQuery(winnerQuery);
    }

    /**
     * Example: Batch award coins to multiple players
     */
    public void awardCoinsToPlayers(List<String> playerIds, int coinsToAward) {
        for (String playerId : playerIds) {
            Optional<Map<String, Object>> profile = firestore.readDocument("players", playerId);
            if (profile.isPresent()) {
                Map<String, Object> playerData = profile.get();
                // The int addition can overflow. For example, 2147483600 coins plus 100 wraps to a
                // negative value.
                int currentCoins = ((Number) playerData.getOrDefault("coins", 0)).intValue();
                
                Map<String, Object> updates = new HashMap<>();
                updates.put("coins", currentCoins + coinsToAward);
                updates.put("lastSeen", System.currentTimeMillis());

                firestore.updateDocument("players", playerId, updates);
            }
        }
        // The count includes ids that had no profile and were skipped.
        System.out.println("Awarded " + coinsToAward + " coins to " + playerIds.size() + " players");
    }

    /**
     * Example: Clean up old match data
     */
    public void cleanupOldMatches() {
        // Find matches older than 30 days
        long thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);
        
        FirestoreQuery oldMatchesQuery = new FirestoreQuery("matches")
            .where("timestamp", "LESS_THAN", thirtyDaysAgo)
            .limit(100);

        List<Map<String, Object>> oldMatches = firestore.runQuery(oldMatchesQuery);
        
        for (Map<String, Object> match : oldMatches) {
            // Only reports the match; nothing is deleted.
            System.out.println("Would delete old match: " + match);
        }
    }

    /**
     * Example: Paginated player listing
     */
    public void listAllPlayersWithPagination() {
        String pageToken = null;
        int pageSize = 10;
        int totalCount = 0;

        // The do-while loop fetches the first page with a null token. The loop stops when no
        // next-page token comes back, so an empty collection costs exactly one request.
        do {
            FirestoreQueryResult result = firestore.listDocuments("players", pageSize, pageToken);
            
            System.out.println("Page with " + result.size() + " players:");
            for (Map<String, Object> player : result.getDocuments()) {
                // A missing field prints as "null".
                System.out.println("  - " + player.get("username") + " (Level " + player.get("level") + ")");
            }
            
            totalCount += result.size();
            pageToken = result.getNextPageToken();
            
        } while (pageToken != null);

        System.out.println("Total players processed: " + totalCount);
    }

    /**
     * Example main method showing typical usage
     */
    public static void main(String[] args) {
        // Example setup (replace with your actual project details)
        FirestoreConfig config = new FirestoreConfig()
            .setProject("your-project-id", "your-api-key");

        boolean authenticated = config.authenticateAnonymously();
        if (!authenticated) {
            System.out.println("Failed to authenticate with Firebase");
            return;
        }

        // This throws IllegalStateException if the token is missing or within 5 minutes of expiry.
        FirestoreUtil firestore = config.createFirestoreUtil();
        FirestoreExample example = new FirestoreExample(firestore);

        // Example usage
        example.createPlayerProfile("player123", "CoolGamer", 5, 1000);
        example.updatePlayerCoins("player123", 1200);
        example.levelUpPlayer("player123");
        
        List<Map<String, Object>> topPlayers = example.getTopPlayersByLevel(10);
        System.out.println("Top 10 players: " + topPlayers.size());
        
        example.recordMatch("player123", "player456", 300, "PvP");
        
        // Batch award coins
        List<String> playersToReward = Arrays.asList("player123", "player456");
        example.awardCoinsToPlayers(playersToReward, 100);
    }
}
