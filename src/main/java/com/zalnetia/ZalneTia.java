/*
 * Mod entry point that loads ServerConfig, then optionally builds Firestore and GA4 helpers
 * through reflection and keeps them in static fields, alongside per-player session start times.
 * Config loading comes first because both Firebase and GA4 setup read ServerConfig; ModItems is
 * registered on the mod event bus whether load returns true or false. isFirebaseAvailable and
 * isGA4Available report whether the helpers exist, and getFirestore and getGA4 hand them out.
 * reinitializeFirebase rebuilds only the Firestore side after a config change, and cleanup, run
 * when the server stops, nulls all four helper fields and drops all sessions.
 */
package com.zalnetia;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(ZalneTia.MODID)
public class ZalneTia {
    public static final String MODID = "zalnetia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);
    
    // Firebase integration
    public static Object firestore = null;
    /**
     * The helper fields here are typed as Object because their classes are reached only through
     * Class.forName, so this class loads even when those classes are absent. A null value means
     * the feature is off or failed to start.
     */
    public static Object firestoreConfig = null;
    public static Object serviceAccountAuth = null;
    public static Object ga4 = null;
    
    // Player session tracking
    private static final Map<UUID, Long> playerSessions = new HashMap<>();
    
    public ZalneTia() {
        LOGGER.info("zalnetia loaded! Use /helpgame for commands.");
        
        // Load server configuration first
        if (!ServerConfig.load()) {
            LOGGER.error("Failed to load ServerConfig. Critical values may be null.");
        } else {
            LOGGER.info("ServerConfig loaded successfully.");
            
            // Initialize Firebase after config is loaded
            try {
                // NoClassDefFoundError is caught separately because it is an Error, not an
                // Exception. Both catch paths leave firestore and ga4 null.
                initializeFirebase();
            } catch (NoClassDefFoundError e) {
                LOGGER.warn("Firebase dependencies not available (this is normal in dev environment): " + e.getMessage());
                firestore = null;
                ga4 = null;
            } catch (Exception e) {
                LOGGER.error("Error during Firebase initialization: " + e.getMessage());
                firestore = null;
                ga4 = null;
            }
            
            // Initialize GA4
            try {
                // Attempted even after a caught Firebase failure, since that failure is handled in
                // its own try block above.
                initializeGA4();
            } catch (NoClassDefFoundError e) {
                LOGGER.warn("GA4 dependencies not available (this is normal in dev environment): " + e.getMessage());
                ga4 = null;
            } catch (Exception e) {
                LOGGER.error("Error during GA4 initialization: " + e.getMessage());
                ga4 = null;
            }
        }
        
        // Register items to the mod event bus
        ModItems.ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
    
    /**
     * Returns quietly, leaving firestore untouched, when Firebase is disabled or its config is
     * invalid. Otherwise it builds ServiceAccountAuth from five config strings, passes it with the
     * project id to FirestoreUtil's constructor, and probes the connection. The auth object must
     * exist first because FirestoreUtil's constructor takes it.
     */
    private void initializeFirebase() throws Exception {
        // Log Firebase configuration summary
        LOGGER.info("Firebase Configuration: " + ServerConfig.getFirebaseConfigSummary());
        
        if (!ServerConfig.firebaseEnabled) {
            LOGGER.info("Firebase is disabled in configuration.");
            return;
        }
        
        if (!ServerConfig.isFirebaseConfigValid()) {
            LOGGER.warn("Firebase service account configuration is invalid. Please check your settings in redzone_config.json");
            return;
        }
        
        try {
            
            LOGGER.info("Initializing Firebase with service account authentication...");
            LOGGER.info("Project ID: " + ServerConfig.firebaseProjectId);
            LOGGER.info("Client Email: " + ServerConfig.firebaseClientEmail);
            
            // Create service account authentication instance
            Class<?> authClass = Class.forName("com.zalnetia.firebase.ServiceAccountAuth");
            // All five parameters are Strings and positional, so swapping two arguments would
            // still find the constructor but would hand the wrong values to ServiceAccountAuth.
            serviceAccountAuth = authClass.getConstructor(String.class, String.class, String.class, String.class, String.class)
                .newInstance(
                    ServerConfig.firebaseProjectId,
                    ServerConfig.firebasePrivateKeyId,
                    ServerConfig.firebasePrivateKey,
                    ServerConfig.firebaseClientEmail,
                    ServerConfig.firebaseClientId
                );
            
            // Create FirestoreUtil with service account authentication
            LOGGER.info("Creating Firestore utility with automatic token refresh...");
            Class<?> firestoreClass = Class.forName("com.zalnetia.firebase.FirestoreUtil");
            firestore = firestoreClass.getConstructor(String.class, authClass).newInstance(ServerConfig.firebaseProjectId, serviceAccountAuth);
            
            LOGGER.info("Firebase Firestore initialized successfully with service account!");
            
            // Test the connection
            testFirebaseConnection();
            
        } catch (ClassNotFoundException e) {
            LOGGER.warn("Firebase classes not found - Firebase features will be disabled");
            // A missing class is rethrown without clearing fields here. The constructor's generic
            // catch then logs it and sets firestore and ga4 to null.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error initializing Firebase with service account: " + e.getMessage(), e);
            // Any other failure clears all three Firebase fields before rethrowing, so
            // isFirebaseAvailable reports false. This includes an exception thrown inside either
            // constructor, which reflection wraps in InvocationTargetException.
            firestore = null;
            firestoreConfig = null;
            serviceAccountAuth = null;
            throw e;
        }
    }
    
    /**
     * Calls readDocument("_test", "connection") through reflection. A failure is only logged, so
     * firestore stays set and isFirebaseAvailable still returns true after a failed probe.
     */
    private void testFirebaseConnection() {
        try {
            if (firestore != null) {
                // Test with a simple read operation
                firestore.getClass().getMethod("readDocument", String.class, String.class)
                    .invoke(firestore, "_test", "connection");
                LOGGER.info("Firebase connection test completed successfully.");
            }
        } catch (Exception e) {
            LOGGER.warn("Firebase connection test failed (this may be normal): " + e.getMessage());
        }
    }
    
    /**
     * Reinitialize Firebase configuration after server config changes
     */
    public static void reinitializeFirebase() {
        // Fields are cleared before reloading, so if ServerConfig.load() fails the thrown
        // RuntimeException leaves Firebase unavailable. A failure during setup itself is only
        // logged, and ga4 is not touched here.
        LOGGER.info("Reinitializing Firebase...");
        
        // Clear existing Firebase components
        firestore = null;
        firestoreConfig = null;
        serviceAccountAuth = null;
        
        // Reload server configuration
        if (!ServerConfig.load()) {
            LOGGER.error("Failed to reload ServerConfig during Firebase reinitialization.");
            throw new RuntimeException("Failed to reload configuration");
        }
        
        // Reinitialize Firebase
        try {
            initializeFirebaseStatic();
        } catch (Exception e) {
            LOGGER.error("Failed to reinitialize Firebase: " + e.getMessage());
        }
    }
    
    /**
     * Static counterpart of initializeFirebase, called from reinitializeFirebase. Unlike it, a
     * ClassNotFoundException goes through the single catch, so it also clears the Firebase fields
     * before being rethrown.
     */
    private static void initializeFirebaseStatic() throws Exception {
        // Log Firebase configuration summary
        LOGGER.info("Firebase Configuration: " + ServerConfig.getFirebaseConfigSummary());
        
        if (!ServerConfig.firebaseEnabled) {
            LOGGER.info("Firebase is disabled in configuration.");
            return;
        }
        
        if (!ServerConfig.isFirebaseConfigValid()) {
            LOGGER.warn("Firebase service account configuration is invalid. Please check your settings in redzone_config.json");
            return;
        }
        
        try {
            LOGGER.info("Initializing Firebase with service account authentication...");
            LOGGER.info("Project ID: " + ServerConfig.firebaseProjectId);
            LOGGER.info("Client Email: " + ServerConfig.firebaseClientEmail);
            
            // Create service account authentication instance
            Class<?> authClass = Class.forName("com.zalnetia.firebase.ServiceAccountAuth");
            serviceAccountAuth = authClass.getConstructor(String.class, String.class, String.class, String.class, String.class)
                .newInstance(
                    ServerConfig.firebaseProjectId,
                    ServerConfig.firebasePrivateKeyId,
                    ServerConfig.firebasePrivateKey,
                    ServerConfig.firebaseClientEmail,
                    ServerConfig.firebaseClientId
                );
            
            // Create FirestoreUtil with service account authentication
            LOGGER.info("Creating Firestore utility with automatic token refresh...");
            Class<?> firestoreClass = Class.forName("com.zalnetia.firebase.FirestoreUtil");
            firestore = firestoreClass.getConstructor(String.class, authClass).newInstance(ServerConfig.firebaseProjectId, serviceAccountAuth);
            
            LOGGER.info("Firebase Firestore initialized successfully with service account!");
            
            // Test the connection
            testFirebaseConnectionStatic();
            
        } catch (Exception e) {
            LOGGER.error("Error initializing Firebase with service account: " + e.getMessage(), e);
            firestore = null;
            firestoreConfig = null;
            serviceAccountAuth = null;
            throw e;
        }
    }
    
    /**
     * Same probe as testFirebaseConnection, reachable from static code. Its failures are likewise
     * only logged.
     */
    private static void testFirebaseConnectionStatic() {
        try {
            if (firestore != null) {
                // Test with a simple read operation
                firestore.getClass().getMethod("readDocument", String.class, String.class)
                    .invoke(firestore, "_test", "connection");
                LOGGER.info("Firebase connection test completed successfully.");
            }
        } catch (Exception e) {
            LOGGER.warn("Firebase connection test failed (this may be normal): " + e.getMessage());
        }
    }
    
    public static Object getFirestore() {
        return firestore;
    }
    
    public static boolean isFirebaseAvailable() {
        return firestore != null;
    }
    
    /**
     * Builds the GA4 helper in two reflective steps. The static GA4Config.fromServerConfig() is
     * invoked with a null target to produce a config, and that config's createGA4Util() yields the
     * object stored in ga4.
     */
    private void initializeGA4() throws Exception {
        // Log GA4 configuration summary
        LOGGER.info("GA4 Configuration: " + ServerConfig.getGA4ConfigSummary());
        
        if (!ServerConfig.ga4Enabled) {
            LOGGER.info("GA4 is disabled in configuration.");
            return;
        }
        
        if (!ServerConfig.isGA4ConfigValid()) {
            LOGGER.warn("GA4 configuration is invalid. Please check your settings in redzone_config.json");
            return;
        }
        
        try {
            LOGGER.info("Initializing GA4...");
            LOGGER.info("Measurement ID: " + ServerConfig.ga4MeasurementId);
            LOGGER.info("Debug Mode: " + ServerConfig.ga4DebugMode);
            
            // Create GA4 configuration from ServerConfig
            Class<?> ga4ConfigClass = Class.forName("com.zalnetia.firebase.GA4Config");
            Object config = ga4ConfigClass.getMethod("fromServerConfig").invoke(null);
            
            // A null config ends setup without an exception, so the constructor logs no GA4 error
            // and ga4 keeps whatever it held, which is null during construction.
            if (config == null) {
                LOGGER.error("Failed to create GA4 config from ServerConfig");
                return;
            }
            
            // Create GA4 utility instance
            ga4 = config.getClass().getMethod("createGA4Util").invoke(config);
            
            LOGGER.info("GA4 initialized successfully!");
            
            // Validate configuration
            Boolean isValid = (Boolean) ga4.getClass().getMethod("validateConfiguration").invoke(ga4);
            // Comparing against Boolean.TRUE treats a null result as a failed validation. Either
            // way ga4 stays set, so isGA4Available returns true even after a failed check.
            if (Boolean.TRUE.equals(isValid)) {
                LOGGER.info("GA4 configuration validated successfully.");
            } else {
                LOGGER.warn("GA4 configuration validation failed. Check your Measurement ID and API Secret.");
            }
            
        } catch (ClassNotFoundException e) {
            LOGGER.warn("GA4 classes not found - GA4 features will be disabled");
            // Rethrown without clearing ga4. The constructor's catch sets it to null.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error initializing GA4: " + e.getMessage(), e);
            ga4 = null;
            throw e;
        }
    }
    
    public static boolean isGA4Available() {
        return ga4 != null;
    }
    
    public static Object getGA4() {
        return ga4;
    }
    
    /**
     * Track player session start
     */
    public static void trackSessionStart(UUID playerUuid) {
        // A repeated start for the same UUID overwrites the earlier time, so only the latest start
        // is measured.
        if (playerUuid != null) {
            playerSessions.put(playerUuid, System.currentTimeMillis());
        }
    }
    
    /**
     * Track player session end and return duration in seconds
     */
    public static long trackSessionEnd(UUID playerUuid) {
        if (playerUuid == null) {
            return 0;
        }
        
        // remove both reads the start time and ends tracking, so a second trackSessionEnd for the
        // same player returns 0.
        Long startTime = playerSessions.remove(playerUuid);
        if (startTime == null) {
            return 0;
        }
        
        long durationMillis = System.currentTimeMillis() - startTime;
        // Integer division truncates: a 2,999 ms session reports 2 seconds.
        return durationMillis / 1000; // Convert to seconds
    }
    
    /**
     * Get current session duration for a player (without removing from tracking)
     */
    public static long getSessionDuration(UUID playerUuid) {
        if (playerUuid == null) {
            return 0;
        }
        
        // Uses get rather than remove, so the session keeps running. An untracked player yields 0.
        Long startTime = playerSessions.get(playerUuid);
        if (startTime == null) {
            return 0;
        }
        
        long durationMillis = System.currentTimeMillis() - startTime;
        return durationMillis / 1000; // Convert to seconds
    }
    
    /**
     * Cleanup method to be called when the server is stopping
     */
    public static void cleanup() {
        // Sessions are cleared without reporting durations, so a later trackSessionEnd returns 0
        // for players who were still online.
        LOGGER.info("Cleaning up ZalneTia resources...");
        
        // Clear player sessions
        playerSessions.clear();
        
        // Clear Firebase components
        firestore = null;
        firestoreConfig = null;
        serviceAccountAuth = null;
        
        // Clear GA4 component
        ga4 = null;
    }
}
