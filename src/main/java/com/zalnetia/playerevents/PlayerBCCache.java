package com.zalnetia.playerevents;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache for tracking player BC balances.
 * Stores the initial BC read from Firebase and the current balance.
 * Used for calculating the BC delta.
 */
public class PlayerBCCache {
    
    /**
     * Data structure for a player's BC state.
     */
    private static class BCData {
        /**
         * initialBC stays fixed from load to unload; only currentBC changes.
         */
        long initialBC;
        long currentBC;
        
        BCData(long initialBC) {
            this.initialBC = initialBC;
            this.currentBC = initialBC;
        }
        
        long getDelta() {
            // Example: loaded with 500, then addBC(200) and addBC(-50), gives current 650 and
            // delta 150. The delta is negative when the balance fell.
            return currentBC - initialBC;
        }
    }
    
    /**
     * The map allows concurrent access, but changes to a BCData's fields are plain field writes.
     */
    private final Map<UUID, BCData> cache = new ConcurrentHashMap<>();
    
    /**
     * Load a player into cache with their initial BC balance from Firebase.
     * 
     * @param playerId Player UUID
     * @param bcFromFirebase Current BC balance from Firebase
     */
    public void loadPlayer(UUID playerId, long bcFromFirebase) {
        // Loading an already cached player replaces the entry, and any delta not yet read is
        // discarded.
        cache.put(playerId, new BCData(bcFromFirebase));
    }
    
    /**
     * Get player's initial BC (loaded into the cache).
     * 
     * @param playerId Player UUID
     * @return Initial BC balance, or 0 if not cached
     */
    public long getInitialBC(UUID playerId) {
        BCData data = cache.get(playerId);
        // A 0 for an uncached player looks the same as a real 0 balance; isPlayerCached tells the
        // two apart.
        return data != null ? data.initialBC : 0;
    }
    
    /**
     * Get player's current BC.
     * 
     * @param playerId Player UUID
     * @return Current BC balance, or 0 if not cached
     */
    public long getCurrentBC(UUID playerId) {
        BCData data = cache.get(playerId);
        return data != null ? data.currentBC : 0;
    }
    
    /**
     * Update player's current BC balance.
     * 
     * @param playerId Player UUID
     * @param newAmount New total BC balance
     */
    public void setCurrentBC(UUID playerId, long newAmount) {
        BCData data = cache.get(playerId);
        if (data != null) {
            // Players who are not cached are ignored and no entry is created; the same holds for
            // addBC.
            data.currentBC = newAmount;
        }
    }
    
    /**
     * Add to player's current BC.
     * 
     * @param playerId Player UUID
     * @param amount Amount to add
     */
    public void addBC(UUID playerId, long amount) {
        BCData data = cache.get(playerId);
        if (data != null) {
            data.currentBC += amount;
        }
    }
    
    /**
     * Get the change in BC (current - initial).
     * 
     * @param playerId Player UUID
     * @return Delta (current - initial), or 0 if not cached
     */
    public long getDelta(UUID playerId) {
        BCData data = cache.get(playerId);
        return data != null ? data.getDelta() : 0;
    }
    
    /**
     * Remove player from cache and return their BC delta.
     * 
     * @param playerId Player UUID
     * @return Delta (current - initial), or 0 if not cached
     */
    public long unloadPlayer(UUID playerId) {
        // Remove and read happen in one step, so a delta is returned once per load; later calls
        // return 0.
        BCData data = cache.remove(playerId);
        return data != null ? data.getDelta() : 0;
    }
    
    /**
     * Check if player is currently cached.
     * 
     * @param playerId Player UUID
     * @return true if player data is in cache
     */
    public boolean isPlayerCached(UUID playerId) {
        return cache.containsKey(playerId);
    }
}
