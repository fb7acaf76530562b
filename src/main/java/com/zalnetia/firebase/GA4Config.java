package com.zalnetia.firebase;

import com.zalnetia.ServerConfig;

/**
 * GA4 Configuration helper
 *
 * Loads GA4 credentials from ServerConfig or takes them directly
 *
 * Example usage:
 * <pre>
 * {@code
 * // Setup from ServerConfig (returns null if GA4 is disabled)
 * GA4Config config = GA4Config.fromServerConfig();
 * GA4Util ga4 = config.createGA4Util();
 *
 * // Or manual setup
 * GA4Config config = new GA4Config()
 *     .setCredentials("G-XXXXXXXXXX", "your-api-secret");
 * GA4Util ga4 = config.createGA4Util();
 *
 * // Validate configuration
 * if (ga4.validateConfiguration()) {
 *     System.out.println("GA4 is ready!");
 * }
 * }
 * </pre>
 */
public class GA4Config {
    /**
     * These fields stay null until set. Only measurementId and apiSecret are checked, in
     * createGA4Util; firebaseAppId may stay null.
     */
    private String measurementId;
    private String apiSecret;
    private String firebaseAppId;
    /**
     * There is no setter, so only fromServerConfig can turn this on. A config built by hand always
     * passes false.
     */
    private boolean debugMode;

    /**
     * Create configuration from ServerConfig
     *
     * @return GA4Config instance configured from ServerConfig, or null if GA4 is disabled
     */
    public static GA4Config fromServerConfig() {
        // Returns null when disabled, so callers must null-check before createGA4Util.
        if (!ServerConfig.ga4Enabled) {
            return null;
        }

        GA4Config config = new GA4Config();
        config.measurementId = ServerConfig.ga4MeasurementId;
        config.apiSecret = ServerConfig.ga4ApiSecret;
        config.firebaseAppId = ServerConfig.ga4FirebaseAppId;
        config.debugMode = ServerConfig.ga4DebugMode;

        return config;
    }

    /**
     * Set GA4 measurement ID and API secret
     *
     * @param measurementId Google Analytics Measurement ID (format: G-XXXXXXXXXX)
     * @param apiSecret API Secret from GA4 Admin Console
     * @return this instance for method chaining
     */
    public GA4Config setCredentials(String measurementId, String apiSecret) {
        this.measurementId = measurementId;
        this.apiSecret = apiSecret;
        return this;
    }

    /**
     * Set Firebase App ID for this platform
     *
     * @param firebaseAppId Firebase App ID
     * @return this instance for method chaining
     */
    public GA4Config setFirebaseAppId(String firebaseAppId) {
        this.firebaseAppId = firebaseAppId;
        return this;
    }

    /**
     * Create GA4Util instance from this configuration
     *
     * @return Configured GA4Util instance
     */
    public GA4Util createGA4Util() {
        // Null and empty values are both rejected with IllegalStateException. Debug mode is
        // applied only after construction.
        if (measurementId == null || measurementId.isEmpty()) {
            throw new IllegalStateException("Measurement ID must be set");
        }
        if (apiSecret == null || apiSecret.isEmpty()) {
            throw new IllegalStateException("API Secret must be set");
        }

        GA4Util util = new GA4Util(measurementId, apiSecret, firebaseAppId);
        util.setDebugMode(debugMode);
        return util;
    }

    // Getters for inspection

    public String getMeasurementId() {
        return measurementId;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getFirebaseAppId() {
        return firebaseAppId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
