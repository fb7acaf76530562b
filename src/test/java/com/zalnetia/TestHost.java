package com.zalnetia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnetia.firebase.FirestoreUtil;
import com.zalnetia.firebase.ServiceAccountAuth;
import standin.ExampleHost;
import standin.google.GoogleServices;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Starts the Google services stand-in and the example host, once per test JVM (surefire forks a
 * JVM per test class), and keeps everything they print so tests can read it.
 */
final class TestHost {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static GoogleServices google;
    static ExampleHost host;

    static {
        System.setOut(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
    }

    /**
     * A config with Firebase (a fresh service account key) and GA4 enabled.
     */
    static JsonObject config() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        JsonObject config = JsonParser.parseString("{\"firebase_enabled\": true, \"firebase_project_id\": \"demo-project\","
                + "\"firebase_private_key_id\": \"key1\", \"firebase_client_email\": \"server@demo-project.iam.gserviceaccount.com\","
                + "\"firebase_client_id\": \"1234\", \"ga4_enabled\": true, \"ga4_measurement_id\": \"G-TEST\","
                + "\"ga4_api_secret\": \"secret\", \"game_mode\": \"pvp\", \"get_bc_url\": \"https://shop.example/bc\"}").getAsJsonObject();
        config.addProperty("firebase_private_key", pem);
        return config;
    }

    static void writeConfig(JsonObject config) throws Exception {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/redzone_config.json"), config.toString());
    }

    static void start(boolean dedicated, JsonObject config) throws Exception {
        writeConfig(config);
        Files.createDirectories(Path.of("storage"));
        google = GoogleServices.start(0, Path.of("storage"), 3600);
        System.setProperty("zalnetia.api.base", "http://127.0.0.1:" + google.port());
        host = new ExampleHost(dedicated);
    }

    /**
     * Runs the lines through the host and returns what was printed meanwhile.
     */
    static String run(String... lines) {
        int mark = OUTPUT.size();
        for (String line : lines) host.run(line);
        return since(mark);
    }

    static String output() {
        return since(0);
    }

    private static String since(int mark) {
        byte[] bytes = OUTPUT.toByteArray();
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    /**
     * Waits for text printed by work the host does not wait for (a background thread).
     */
    static void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !output().contains(text); i++) Thread.sleep(100);
        if (!output().contains(text)) throw new AssertionError("Never printed: " + text + "\n" + output());
    }

    /**
     * Gives the mod a FirestoreUtil on the same stand-in whose read number failingRead (from 1)
     * throws, as a dropped connection does, and whose increments are refused if refuseIncrements.
     * Returns the mod's own one, to be put back in ZalneTia.firestore.
     */
    static Object failingFirestore(int failingRead, boolean refuseIncrements) throws Exception {
        Object real = ZalneTia.firestore;
        int[] reads = {0};
        ZalneTia.firestore = new FirestoreUtil("demo-project", (ServiceAccountAuth) ZalneTia.serviceAccountAuth) {
            @Override
            public Optional<Map<String, Object>> readDocument(String collection, String documentId) {
                if (++reads[0] == failingRead) throw new RuntimeException("Error reading document");
                return super.readDocument(collection, documentId);
            }

            @Override
            public boolean incrementFields(String collection, String documentId, Map<String, Long> increments, Map<String, Object> baseIfCreate) {
                return !refuseIncrements && super.incrementFields(collection, documentId, increments, baseIfCreate);
            }
        };
        return real;
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
