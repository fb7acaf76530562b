package com.zalnetia;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerConfigTest {
    private static final Path FILE = Path.of("config/redzone_config.json");

    @Test
    void firstLoadWritesEveryDefaultAndAnUnchangedFileIsLeftAlone() throws Exception {
        Files.deleteIfExists(FILE);
        assertTrue(ServerConfig.load());
        String written = Files.readString(FILE);
        assertTrue(written.contains("\"proxy_secret\": \"change_me\""), written);
        assertTrue(written.contains("\"new_user_gift_bc\": 10"), written);
        assertTrue(written.contains("\"tacz:example_gun\""), written);
        assertTrue(written.contains("\"example_item_1\""), written);

        FileTime old = FileTime.fromMillis(1_000_000L);
        Files.setLastModifiedTime(FILE, old);
        assertTrue(ServerConfig.load());
        assertEquals(old, Files.getLastModifiedTime(FILE));
    }

    @Test
    void unknownKeysAreDroppedAndMissingVariantFieldsFilled() throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{\"show_lobby\": false, \"stray\": 1, \"gun_skins\": {\"tacz:ak47\": {\"variants\": [{\"display_name\": \"Red\", \"junk\": true}]}}}");
        assertTrue(ServerConfig.load());
        String written = Files.readString(FILE);
        assertFalse(written.contains("stray"), written);
        assertFalse(written.contains("junk"), written);
        assertTrue(written.contains("\"show_lobby\": false"), written);
        assertFalse(ServerConfig.showLobby);
        assertEquals(1, ServerConfig.gunSkinShopItems.size());
        assertEquals("tacz:ak47_variant_0", ServerConfig.gunSkinShopItems.get(0).getSkinId());
        assertEquals(500, ServerConfig.gunSkinShopItems.get(0).getPriceBC());
        assertEquals("URL_FOR_TACZ_AK47_IMAGE", ServerConfig.gunSkinShopItems.get(0).getDefaultSkinImagePath());
    }

    @Test
    void aFileRewrittenOnAPlatformWithAnotherCharsetStillLoads() throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{\"proxy_secret\": \"clé\"}");
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
                "-cp", System.getProperty("java.class.path"), "standin.ExampleHost", "--dedicated")
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, start.waitFor());
        assertTrue(ServerConfig.load());
        assertEquals("clé", ServerConfig.proxySecret);
    }
}
