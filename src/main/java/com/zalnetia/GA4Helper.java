/*
 * Forwards player analytics events (first join, game start, game end, death, kill) to an analytics
 * object fetched from ZalneTia, calling it by method name at run time. Every method follows the
 * same steps: check availability, fetch the instance, turn the player UUID into a client id
 * through a static generateClientId looked up on GA4Util, then invoke a same-named method on the
 * instance with that id and the event arguments. Any failure is logged as a warning and swallowed,
 * so callers never see an exception.
 */
package com.zalnetia;

import java.util.UUID;

/**
* Helper class for GA4 tracking operations.
* Calls into GA4Util and the GA4 instance via reflection.
*/
public class GA4Helper {

    /**
    * Tracks first join event.
    */
    public static void trackFirstJoin(UUID playerUuid, String gameMode) {
        // Both the availability flag and a non-null instance are required, and either one failing
        // returns silently with nothing logged.
        if (!ZalneTia.isGA4Available()) {
            return;
        }

        try {
            Object ga4 = ZalneTia.getGA4();
            if (ga4 == null) {
                return;
            }

            // The class is looked up by name on every call; if it is absent, the
            // ClassNotFoundException lands in the catch below and only a warning is logged.
            Class<?> ga4UtilClass = Class.forName("com.zalnetia.firebase.GA4Util");
            // Passing null as the receiver works only because generateClientId is static; a result
            // that is not a String throws ClassCastException, which is also caught.
            String clientId = (String) ga4UtilClass.getMethod("generateClientId", UUID.class)
            .invoke(null, playerUuid);
            // getMethod finds only public methods with exactly matching parameter types, so the
            // target must declare (String, String).
            ga4.getClass().getMethod("trackFirstJoin", String.class, String.class)
            .invoke(ga4, clientId, gameMode);
        } catch (Exception e) {
            ZalneTia.LOGGER.warn("Failed to track GA4 first join: " + e.getMessage());
        }
    }

    /**
    * Tracks game session start.
    */
    public static void trackGameStart(UUID playerUuid, String gameMode) {
        if (!ZalneTia.isGA4Available()) {
            return;
        }

        try {
            Object ga4 = ZalneTia.getGA4();
            if (ga4 == null) {
                return;
            }

            Class<?> ga4UtilClass = Class.forName("com.zalnetia.firebase.GA4Util");
            String clientId = (String) ga4UtilClass.getMethod("generateClientId", UUID.class)
            .invoke(null, playerUuid);
            ga4.getClass().getMethod("trackGameStart", String.class, String.class)
            .invoke(ga4, clientId, gameMode);
        } catch (Exception e) {
            ZalneTia.LOGGER.warn("Failed to track GA4 game start: " + e.getMessage());
        }
    }

    /**
    * Tracks game session end.
    */
    public static void trackGameEnd(UUID playerUuid, String gameMode, long sessionDuration) {
        if (!ZalneTia.isGA4Available()) {
            return;
        }

        try {
            Object ga4 = ZalneTia.getGA4();
            if (ga4 == null) {
                return;
            }

            Class<?> ga4UtilClass = Class.forName("com.zalnetia.firebase.GA4Util");
            String clientId = (String) ga4UtilClass.getMethod("generateClientId", UUID.class)
            .invoke(null, playerUuid);
            // long.class matches only a primitive long parameter, not Long; invoke unboxes the
            // autoboxed sessionDuration to fit it.
            ga4.getClass().getMethod("trackGameEnd", String.class, String.class, long.class)
            .invoke(ga4, clientId, gameMode, sessionDuration);
        } catch (Exception e) {
            ZalneTia.LOGGER.warn("Failed to track GA4 game end: " + e.getMessage());
        }
    }

    /**
    * Tracks player death.
    */
    public static void trackPlayerDeath(UUID playerUuid, String gameMode, String deathCause) {
        if (!ZalneTia.isGA4Available()) {
            return;
        }

        try {
            Object ga4 = ZalneTia.getGA4();
            if (ga4 == null) {
                return;
            }

            Class<?> ga4UtilClass = Class.forName("com.zalnetia.firebase.GA4Util");
            String clientId = (String) ga4UtilClass.getMethod("generateClientId", UUID.class)
            .invoke(null, playerUuid);
            ga4.getClass().getMethod("trackPlayerDeath", String.class, String.class, String.class)
            .invoke(ga4, clientId, gameMode, deathCause);
        } catch (Exception e) {
            ZalneTia.LOGGER.warn("Failed to track GA4 player death: " + e.getMessage());
        }
    }

    /**
    * Tracks player kill.
    */
    public static void trackPlayerKill(UUID killerUuid, String gameMode, String weaponType) {
        if (!ZalneTia.isGA4Available()) {
            return;
        }

        try {
            Object ga4 = ZalneTia.getGA4();
            if (ga4 == null) {
                return;
            }

            Class<?> ga4UtilClass = Class.forName("com.zalnetia.firebase.GA4Util");
            // The client id is derived from the killer's UUID, so the kill event is credited to
            // the killer rather than to a victim.
            String clientId = (String) ga4UtilClass.getMethod("generateClientId", UUID.class)
            .invoke(null, killerUuid);
            ga4.getClass().getMethod("trackPlayerKill", String.class, String.class, String.class)
            .invoke(ga4, clientId, gameMode, weaponType);
        } catch (Exception e) {
            ZalneTia.LOGGER.warn("Failed to track GA4 player kill: " + e.getMessage());
        }
    }
}
