/*
 * Loads the server's settings from config/redzone_config.json into public static fields, and fills
 * in any missing key with the current field value or an example entry. load() reads each scalar
 * key, rebuilds the mod whitelist and the two shop lists from nested JSON, and logs a check of the
 * gun skin image URLs. It then rebuilds the file's content from the fields and the patched tree,
 * dropping keys it does not know, and writes it only when that content differs from what was read.
 * The other static methods only read the fields, so their answers reflect whatever the last
 * successful load() left behind.
 */
package com.zalnetia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zalnetia.shop.GunSkinShopItem;
import com.zalnetia.shop.MerchandiseShopItem;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds every setting as a mutable static with a built-in default. A default stays in effect until
 * load() reads the matching key, and for any key the file lacks it is the value written into the
 * file.
 */
public class ServerConfig {
    /**
     * Read from proxy_secret. The built-in value is what a newly created file receives, so a fresh
     * install keeps it until the file is edited.
     */
    public static String proxySecret = "change_me";
    public static boolean firebaseEnabled = false;
    public static boolean showLobby = true;
    public static boolean showStatsHUD = true;
    public static String gameMode = "default";
    /**
     * Read from get_bc_url and defaults to empty; load() writes it back as given and never checks
     * it.
     */
    public static String getBCUrl = "";

    // Firebase configuration
    public static String firebaseProjectId = "";
    /**
     * isFirebaseConfigValid requires this field, the project id above and the three fields below
     * all to be non-empty.
     */
    public static String firebasePrivateKeyId = "";
    public static String firebasePrivateKey = "";
    public static String firebaseClientEmail = "";
    public static String firebaseClientId = "";

    // GA4 Server-Side Analytics configuration
    public static boolean ga4Enabled = false;
    /**
     * isGA4ConfigValid requires only the measurement id and the API secret; the app id and the
     * debug flag are loaded and saved but never checked.
     */
    public static String ga4MeasurementId = "";
    public static String ga4ApiSecret = "";
    public static String ga4FirebaseAppId = "";
    public static boolean ga4DebugMode = false;

    // Leaderboard Hologram settings
    public static boolean leaderboardHologramEnabled = false;
    /**
     * The hologram position is stored as three whole numbers read with getAsInt; the defaults
     * place it at (0, 100, 0).
     */
    public static int leaderboardHologramX = 0;
    public static int leaderboardHologramY = 100;
    public static int leaderboardHologramZ = 0;
    /**
     * The limit defaults to 5 and the update interval to 30. Both are stored and saved as given,
     * with no range check.
     */
    public static int leaderboardHologramLimit = 5;
    public static int leaderboardHologramUpdateInterval = 30;

    // BC Gift for new users
    public static int newUserGiftBC = 10;

    // Mod validation and shop configuration
    public static final Map<String, String> whitelistedMods = new HashMap<>();
    /**
     * The whitelist map above goes from mod id to a version string. load() clears and refills it,
     * so it holds only the entries of the last file read.
     */
    public static boolean modValidationEnabled = false;
    public static boolean strictModVersionMatching = false;
    /**
     * Both shop lists are final and are cleared at the start of their section in load(), so a
     * reload replaces their contents instead of appending. They hold one entry per gun variant and
     * one per merchandise object, in the order the file lists them.
     */
    public static final List<GunSkinShopItem> gunSkinShopItems = new ArrayList<>();
    public static final List<MerchandiseShopItem> merchandiseShopItems = new ArrayList<>();

    /**
     * Returns true once the file has been read, completed and, if needed, rewritten; it prints the
     * stack trace and returns false on an I/O or JSON syntax failure. A value of the wrong JSON
     * kind, such as a string where an object is expected, throws an unchecked exception that this
     * catch does not handle. On a repeat call, a key missing from the file keeps the value from
     * the previous call, not the built-in default, and that value is what gets written back.
     */
    public static boolean load() {
        // The relative path resolves against the process's working directory, so the server must
        // start from the directory that holds config.
        Path path = Paths.get("config/redzone_config.json");
        // One Gson instance parses the file and also serializes the rebuilt tree. Pretty printing
        // only affects the layout of the written file, not the comparison at the end.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonParser parser = new JsonParser();
        try {
            JsonObject json;
            String jsonString;
            // When no file exists, the parent directory is created now so that the write at the
            // end can succeed. The empty object sends every key branch below down its default
            // path, so modified is always true on this run.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                json = new JsonObject();
                jsonString = "{}";
            } else {
                jsonString = Files.readString(path);
                // An empty file holds no keys, like a missing one, so every default is written.
                if (jsonString.isBlank()) {
                    jsonString = "{}";
                }
                json = gson.fromJson(jsonString, JsonObject.class);
            }
            // This second tree is parsed from the same text and never patched, unlike json. It is
            // the baseline that the final comparison measures the rebuilt output against.
            JsonObject originalJson = parser.parse(jsonString).getAsJsonObject();

            // This flag is set whenever a missing key or field is filled in. That alone forces a
            // write, even if the rebuilt tree would compare equal.
            boolean modified = false;

            // Every scalar key follows this shape: a present key overwrites the field, and an
            // absent key is added to json from the field's current value and marks the file as
            // modified.
            if (json.has("proxy_secret")) {
                proxySecret = json.get("proxy_secret").getAsString();
            } else {
                json.addProperty("proxy_secret", proxySecret);
                modified = true;
            }
            if (json.has("show_lobby")) {
                showLobby = json.get("show_lobby").getAsBoolean();
            } else {
                json.addProperty("show_lobby", showLobby);
                modified = true;
            }
            if (json.has("show_stats_hud")) {
                showStatsHUD = json.get("show_stats_hud").getAsBoolean();
            } else {
                json.addProperty("show_stats_hud", showStatsHUD);
                modified = true;
            }
            if (json.has("game_mode")) {
                gameMode = json.get("game_mode").getAsString();
            } else {
                json.addProperty("game_mode", gameMode);
                modified = true;
            }
            if (json.has("get_bc_url")) {
                getBCUrl = json.get("get_bc_url").getAsString();
            } else {
                json.addProperty("get_bc_url", getBCUrl);
                modified = true;
            }

            // Firebase configuration
            if (json.has("firebase_enabled")) {
                firebaseEnabled = json.get("firebase_enabled").getAsBoolean();
            } else {
                json.addProperty("firebase_enabled", firebaseEnabled);
                modified = true;
            }
            if (json.has("firebase_project_id")) {
                firebaseProjectId = json.get("firebase_project_id").getAsString();
            } else {
                json.addProperty("firebase_project_id", firebaseProjectId);
                modified = true;
            }
            if (json.has("firebase_private_key_id")) {
                firebasePrivateKeyId = json.get("firebase_private_key_id").getAsString();
            } else {
                json.addProperty("firebase_private_key_id", firebasePrivateKeyId);
                modified = true;
            }
            if (json.has("firebase_private_key")) {
                firebasePrivateKey = json.get("firebase_private_key").getAsString();
            } else {
                json.addProperty("firebase_private_key", firebasePrivateKey);
                modified = true;
            }
            if (json.has("firebase_client_email")) {
                firebaseClientEmail = json.get("firebase_client_email").getAsString();
            } else {
                json.addProperty("firebase_client_email", firebaseClientEmail);
                modified = true;
            }
            if (json.has("firebase_client_id")) {
                firebaseClientId = json.get("firebase_client_id").getAsString();
            } else {
                json.addProperty("firebase_client_id", firebaseClientId);
                modified = true;
            }

            // GA4 Server-Side Analytics configuration
            if (json.has("ga4_enabled")) {
                ga4Enabled = json.get("ga4_enabled").getAsBoolean();
            } else {
                json.addProperty("ga4_enabled", ga4Enabled);
                modified = true;
            }
            if (json.has("ga4_measurement_id")) {
                ga4MeasurementId = json.get("ga4_measurement_id").getAsString();
            } else {
                json.addProperty("ga4_measurement_id", ga4MeasurementId);
                modified = true;
            }
            if (json.has("ga4_api_secret")) {
                ga4ApiSecret = json.get("ga4_api_secret").getAsString();
            } else {
                json.addProperty("ga4_api_secret", ga4ApiSecret);
                modified = true;
            }
            if (json.has("ga4_firebase_app_id")) {
                ga4FirebaseAppId = json.get("ga4_firebase_app_id").getAsString();
            } else {
                json.addProperty("ga4_firebase_app_id", ga4FirebaseAppId);
                modified = true;
            }
            if (json.has("ga4_debug_mode")) {
                ga4DebugMode = json.get("ga4_debug_mode").getAsBoolean();
            } else {
                json.addProperty("ga4_debug_mode", ga4DebugMode);
                modified = true;
            }

            // Leaderboard Hologram configuration
            if (json.has("leaderboard_hologram_enabled")) {
                leaderboardHologramEnabled = json.get("leaderboard_hologram_enabled").getAsBoolean();
            } else {
                json.addProperty("leaderboard_hologram_enabled", leaderboardHologramEnabled);
                modified = true;
            }
            // getAsInt accepts a JSON number or a numeric string; a non-numeric string throws an
            // unchecked exception.
            if (json.has("leaderboard_hologram_x")) {
                leaderboardHologramX = json.get("leaderboard_hologram_x").getAsInt();
            } else {
                json.addProperty("leaderboard_hologram_x", leaderboardHologramX);
                modified = true;
            }
            if (json.has("leaderboard_hologram_y")) {
                leaderboardHologramY = json.get("leaderboard_hologram_y").getAsInt();
            } else {
                json.addProperty("leaderboard_hologram_y", leaderboardHologramY);
                modified = true;
            }
            if (json.has("leaderboard_hologram_z")) {
                leaderboardHologramZ = json.get("leaderboard_hologram_z").getAsInt();
            } else {
                json.addProperty("leaderboard_hologram_z", leaderboardHologramZ);
                modified = true;
            }
            if (json.has("leaderboard_hologram_limit")) {
                leaderboardHologramLimit = json.get("leaderboard_hologram_limit").getAsInt();
            } else {
                json.addProperty("leaderboard_hologram_limit", leaderboardHologramLimit);
                modified = true;
            }
            if (json.has("leaderboard_hologram_update_interval")) {
                leaderboardHologramUpdateInterval = json.get("leaderboard_hologram_update_interval").getAsInt();
            } else {
                json.addProperty("leaderboard_hologram_update_interval", leaderboardHologramUpdateInterval);
                modified = true;
            }

            // BC Gift for new users
            if (json.has("new_user_gift_bc")) {
                newUserGiftBC = json.get("new_user_gift_bc").getAsInt();
            } else {
                json.addProperty("new_user_gift_bc", newUserGiftBC);
                modified = true;
            }

            // Mod validation configuration
            whitelistedMods.clear();

            if (json.has("mod_validation_enabled")) {
                modValidationEnabled = json.get("mod_validation_enabled").getAsBoolean();
            } else {
                json.addProperty("mod_validation_enabled", modValidationEnabled);
                modified = true;
            }

            if (json.has("strict_mod_version_matching")) {
                strictModVersionMatching = json.get("strict_mod_version_matching").getAsBoolean();
            } else {
                json.addProperty("strict_mod_version_matching", strictModVersionMatching);
                modified = true;
            }

            // Every member of whitelisted_mods becomes one map entry from mod id to version. Each
            // value must be a JSON primitive for getAsString to succeed.
            if (json.has("whitelisted_mods")) {
                JsonObject whitelistedModsJson = json.getAsJsonObject("whitelisted_mods");
                for (String modId : whitelistedModsJson.keySet()) {
                    String version = whitelistedModsJson.get(modId).getAsString();
                    whitelistedMods.put(modId, version);
                }
                ZalneTia.LOGGER.info("Loaded " + whitelistedMods.size() + " whitelisted mods");
            } else {
                // Add empty whitelist by default
                JsonObject defaultWhitelist = new JsonObject();
                // Writing an empty object makes the key present on the next run, where this branch
                // then adds nothing.
                json.add("whitelisted_mods", defaultWhitelist);
                modified = true;
            }

            // The list is cleared before reading so that a reload does not append duplicates of
            // items it already holds.
            gunSkinShopItems.clear();
            if (json.has("gun_skins")) {
                JsonObject gunSkinsJson = json.getAsJsonObject("gun_skins");
                // Each key under gun_skins is a base gun id whose value must be an object. A gun
                // with no variants array produces no shop items, so neither validator ever sees
                // it.
                for (String baseGunId : gunSkinsJson.keySet()) {
                    JsonObject gunConfig = gunSkinsJson.getAsJsonObject(baseGunId);

                    // Handle default skin image path
                    if (!gunConfig.has("default_skin_image")) {
                        // The generated value upper-cases the id after swapping colons for
                        // underscores, so base id mod:rifle yields URL_FOR_MOD_RIFLE_IMAGE.
                        gunConfig.addProperty("default_skin_image", "URL_FOR_" + baseGunId.replace(":", "_").toUpperCase() + "_IMAGE");
                        modified = true;
                    }

                    // This is read after the insert above, so the key is always present here.
                    String defaultSkinImage = gunConfig.get("default_skin_image").getAsString();

                    if (gunConfig.has("variants")) {
                        JsonArray variantsArray = gunConfig.getAsJsonArray("variants");
                        // The index i is the variant's position in the array, and it feeds the
                        // generated id and display name.
                        for (int i = 0; i < variantsArray.size(); i++) {
                            JsonObject variantObj = variantsArray.get(i).getAsJsonObject();

                            // The id is filled in before image_url because the default image URL
                            // is built from the id. For example, base mod:rifle at index 2 gets
                            // the id mod:rifle_variant_2 and the image URL
                            // URL_FOR_MOD:RIFLE_VARIANT_2.
                            if (!variantObj.has("id")) {
                                variantObj.addProperty("id", baseGunId + "_variant_" + i);
                                modified = true;
                            }
                            if (!variantObj.has("display_name")) {
                                variantObj.addProperty("display_name", baseGunId + " Variant " + i);
                                modified = true;
                            }
                            if (!variantObj.has("image_url")) {
                                variantObj.addProperty("image_url", "URL_FOR_" + variantObj.get("id").getAsString().toUpperCase());
                                modified = true;
                            }
                            if (!variantObj.has("price_bc")) {
                                // Variants without a price default to 500.
                                variantObj.addProperty("price_bc", 500);
                                modified = true;
                            }

                            // Pass the gun's default skin image on to the variant
                            if (!defaultSkinImage.isEmpty() && !variantObj.has("default_skin_image")) {
                                // This copy is skipped when the gun's image is an empty string,
                                // and it does not set modified. The rebuilt output leaves
                                // default_skin_image out of variants, so the copy exists only in
                                // memory and never reaches the file.
                                variantObj.addProperty("default_skin_image", defaultSkinImage);
                            }

                            // The item is built from the patched variant object, so it sees every
                            // default filled in above.
                            gunSkinShopItems.add(GunSkinShopItem.fromJson(baseGunId, variantObj));
                        }
                    }
                }
                ZalneTia.LOGGER.info("Loaded " + gunSkinShopItems.size() + " gun skin shop items");

                // Validate image URLs
                validateShopImages();
                // The two validators run only when the file already had gun_skins, and they only
                // log. They never change items or the file.
                validateDefaultSkinImages();
            } else {
                // Add example gun skin config by default
                JsonObject gunSkinsDefault = new JsonObject();
                JsonObject exampleGunConfig = new JsonObject();
                // The example is added only to json, not to gunSkinShopItems. On this run the gun
                // skin shop stays empty until the next load() reads the example back from the
                // file.
                exampleGunConfig.addProperty("default_skin_image", "<URL_FOR_DEFAULT_GUN_IMAGE>");
                JsonArray exampleVariants = new JsonArray();
                JsonObject exampleVariant = new JsonObject();
                exampleVariant.addProperty("id", "example_skin_1");
                exampleVariant.addProperty("display_name", "Example Skin 1");
                exampleVariant.addProperty("image_url", "<URL_FOR_EXAMPLE_SKIN_1_IMAGE>");
                exampleVariant.addProperty("price_bc", 500);
                exampleVariants.add(exampleVariant);
                exampleGunConfig.add("variants", exampleVariants);
                gunSkinsDefault.add("tacz:example_gun", exampleGunConfig);
                json.add("gun_skins", gunSkinsDefault);
                modified = true;
            }

            // Merchandise shop configuration
            merchandiseShopItems.clear();
            // merchandise must be an array whose elements are all objects; getAsJsonObject throws
            // on any other element.
            if (json.has("merchandise")) {
                JsonArray merchandiseArray = json.getAsJsonArray("merchandise");
                for (int i = 0; i < merchandiseArray.size(); i++) {
                    JsonObject merchObj = merchandiseArray.get(i).getAsJsonObject();

                    if (!merchObj.has("id")) {
                        // The index fills the defaults; for example, the element at index 3 gets
                        // merchandise_item_3 and the display name Item 3.
                        merchObj.addProperty("id", "merchandise_item_" + i);
                        modified = true;
                    }
                    if (!merchObj.has("display_name")) {
                        merchObj.addProperty("display_name", "Item " + i);
                        modified = true;
                    }
                    if (!merchObj.has("image_url")) {
                        // Built from the id in angle brackets, so index 3 gets
                        // <URL_FOR_MERCHANDISE_ITEM_3>. Merchandise URLs are never passed to the
                        // validators, so this placeholder is not reported.
                        merchObj.addProperty("image_url", "<URL_FOR_" + merchObj.get("id").getAsString().toUpperCase() + ">");
                        modified = true;
                    }
                    if (!merchObj.has("view_url")) {
                        merchObj.addProperty("view_url", "<SHOP_URL_FOR_" + merchObj.get("id").getAsString().toUpperCase() + ">");
                        modified = true;
                    }
                    if (!merchObj.has("price_bc")) {
                        // Merchandise without a price defaults to 1000.
                        merchObj.addProperty("price_bc", 1000);
                        modified = true;
                    }

                    merchandiseShopItems.add(MerchandiseShopItem.fromJson(merchObj));
                }
                ZalneTia.LOGGER.info("Loaded " + merchandiseShopItems.size() + " merchandise items");
            } else {
                // Add example merchandise config by default
                JsonArray merchandiseDefault = new JsonArray();
                JsonObject exampleMerch = new JsonObject();
                exampleMerch.addProperty("id", "example_item_1");
                exampleMerch.addProperty("display_name", "Example Item");
                exampleMerch.addProperty("image_url", "<URL_FOR_EXAMPLE_ITEM_IMAGE>");
                exampleMerch.addProperty("view_url", "<URL_FOR_EXAMPLE_ITEM_SHOP_PAGE>");
                exampleMerch.addProperty("price_bc", 1000);
                merchandiseDefault.add(exampleMerch);
                // As with the gun skin example, merchandiseShopItems stays empty on this run; the
                // example item loads only on the next call.
                json.add("merchandise", merchandiseDefault);
                modified = true;
            }

            // Clean up garbage fields from the JSON object before saving
            JsonObject cleaned = new JsonObject();

            // Core settings
            cleaned.addProperty("proxy_secret", proxySecret);
            // Scalars are taken from the fields, not from json. The written file therefore matches
            // what was loaded, and any top-level key not written here is dropped from it.
            cleaned.addProperty("show_lobby", showLobby);
            cleaned.addProperty("show_stats_hud", showStatsHUD);
            cleaned.addProperty("game_mode", gameMode);
            cleaned.addProperty("get_bc_url", getBCUrl);
            cleaned.addProperty("new_user_gift_bc", newUserGiftBC);

            // Mod validation
            cleaned.addProperty("mod_validation_enabled", modValidationEnabled);
            cleaned.addProperty("strict_mod_version_matching", strictModVersionMatching);

            // Whitelisted mods - clean object
            JsonObject cleanedWhitelist = new JsonObject();
            // The whitelist is rebuilt from the map, so it carries exactly the entries that were
            // loaded.
            for (Map.Entry<String, String> entry : whitelistedMods.entrySet()) {
                cleanedWhitelist.addProperty(entry.getKey(), entry.getValue());
            }
            cleaned.add("whitelisted_mods", cleanedWhitelist);

            // Firebase configuration
            cleaned.addProperty("firebase_enabled", firebaseEnabled);
            cleaned.addProperty("firebase_project_id", firebaseProjectId);
            cleaned.addProperty("firebase_private_key_id", firebasePrivateKeyId);
            cleaned.addProperty("firebase_private_key", firebasePrivateKey);
            cleaned.addProperty("firebase_client_email", firebaseClientEmail);
            cleaned.addProperty("firebase_client_id", firebaseClientId);

            // GA4 Server-Side Analytics configuration
            cleaned.addProperty("ga4_enabled", ga4Enabled);
            cleaned.addProperty("ga4_measurement_id", ga4MeasurementId);
            cleaned.addProperty("ga4_api_secret", ga4ApiSecret);
            cleaned.addProperty("ga4_firebase_app_id", ga4FirebaseAppId);
            cleaned.addProperty("ga4_debug_mode", ga4DebugMode);

            // Leaderboard Hologram configuration
            cleaned.addProperty("leaderboard_hologram_enabled", leaderboardHologramEnabled);
            cleaned.addProperty("leaderboard_hologram_x", leaderboardHologramX);
            cleaned.addProperty("leaderboard_hologram_y", leaderboardHologramY);
            cleaned.addProperty("leaderboard_hologram_z", leaderboardHologramZ);
            cleaned.addProperty("leaderboard_hologram_limit", leaderboardHologramLimit);
            cleaned.addProperty("leaderboard_hologram_update_interval", leaderboardHologramUpdateInterval);

            // Gun skins - clean up variants to only include essential fields
            JsonObject cleanedGunSkins = new JsonObject();
            // Gun skins are copied from the patched json tree rather than from the item list.
            // Generated ids, names, prices and images therefore reach the file.
            if (json.has("gun_skins")) {
                JsonObject gunSkinsJson = json.getAsJsonObject("gun_skins");
                for (String baseGunId : gunSkinsJson.keySet()) {
                    JsonObject gunConfig = gunSkinsJson.getAsJsonObject(baseGunId);
                    JsonObject cleanedGunConfig = new JsonObject();

                    // Preserve default_skin_image for each gun
                    if (gunConfig.has("default_skin_image")) {
                        // Each gun keeps its own default_skin_image, including one generated
                        // above.
                        cleanedGunConfig.add("default_skin_image", gunConfig.get("default_skin_image"));
                    }

                    // A gun without a variants array is written with only its image key.
                    if (gunConfig.has("variants") && gunConfig.get("variants").isJsonArray()) {
                        JsonArray variantsArray = gunConfig.getAsJsonArray("variants");
                        JsonArray cleanedVariants = new JsonArray();

                        for (int i = 0; i < variantsArray.size(); i++) {
                            JsonElement el = variantsArray.get(i);
                            if (el.isJsonObject()) {
                                JsonObject variantObj = el.getAsJsonObject();
                                JsonObject cleanedVariant = new JsonObject();

                                // Only keep essential fields (no default_skin_image in variants)
                                if (variantObj.has("id")) {
                                    cleanedVariant.add("id", variantObj.get("id"));
                                }
                                if (variantObj.has("display_name")) {
                                    cleanedVariant.add("display_name", variantObj.get("display_name"));
                                }
                                // The image key is preserved when present, although the loader
                                // never fills it in itself.
                                if (variantObj.has("image")) {
                                    cleanedVariant.add("image", variantObj.get("image"));
                                }
                                if (variantObj.has("image_url")) {
                                    cleanedVariant.add("image_url", variantObj.get("image_url"));
                                }
                                if (variantObj.has("price_bc")) {
                                    cleanedVariant.add("price_bc", variantObj.get("price_bc"));
                                }

                                // A variant object that has none of the five kept keys is left out
                                // of the written array.
                                if (cleanedVariant.size() > 0) {
                                    cleanedVariants.add(cleanedVariant);
                                }
                            }
                        }

                        cleanedGunConfig.add("variants", cleanedVariants);
                    }

                    cleanedGunSkins.add(baseGunId, cleanedGunConfig);
                }
            }
            cleaned.add("gun_skins", cleanedGunSkins);

            // Merchandise - clean up items to only include essential fields
            JsonArray cleanedMerchandise = new JsonArray();
            // Merchandise is filtered the same way: only the five listed keys survive, and objects
            // left empty are dropped.
            if (json.has("merchandise")) {
                JsonArray merchandiseArray = json.getAsJsonArray("merchandise");
                for (int i = 0; i < merchandiseArray.size(); i++) {
                    JsonElement el = merchandiseArray.get(i);
                    if (el.isJsonObject()) {
                        JsonObject merchObj = el.getAsJsonObject();
                        JsonObject cleanedMerch = new JsonObject();

                        // Only keep essential fields
                        if (merchObj.has("id")) {
                            cleanedMerch.add("id", merchObj.get("id"));
                        }
                        if (merchObj.has("display_name")) {
                            cleanedMerch.add("display_name", merchObj.get("display_name"));
                        }
                        if (merchObj.has("image_url")) {
                            cleanedMerch.add("image_url", merchObj.get("image_url"));
                        }
                        if (merchObj.has("view_url")) {
                            cleanedMerch.add("view_url", merchObj.get("view_url"));
                        }
                        if (merchObj.has("price_bc")) {
                            cleanedMerch.add("price_bc", merchObj.get("price_bc"));
                        }

                        if (cleanedMerch.size() > 0) {
                            cleanedMerchandise.add(cleanedMerch);
                        }
                    }
                }
            }
            cleaned.add("merchandise", cleanedMerchandise);

            // The rebuilt tree is serialized and parsed again, so both sides are compared as
            // parsed trees. JsonObject equality ignores key order and formatting, so a file that
            // differs only in those ways is not rewritten. A file with an extra unknown key
            // compares unequal and is rewritten without that key.
            boolean changed = modified || !parser.parse(gson.toJson(cleaned)).equals(originalJson);

            if (changed) {
                // Written as UTF-8, the charset Files.readString reads it back with.
                Files.write(path, gson.toJson(cleaned).getBytes(StandardCharsets.UTF_8));
            }
            // Returns true whether or not a write happened.
            return true;
        } catch (IOException | JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check if Firebase configuration is complete and valid.
     *
     * @return true if all required Firebase config fields are set
     */
    public static boolean isFirebaseConfigValid() {
        // When Firebase is disabled, the result is false whatever the other fields hold.
        if (!firebaseEnabled) {
            return false;
        }
        // isEmpty is used rather than isBlank, so a value of only spaces counts as set.
        return !firebaseProjectId.isEmpty()
                && !firebasePrivateKeyId.isEmpty()
                && !firebasePrivateKey.isEmpty()
                && !firebaseClientEmail.isEmpty()
                && !firebaseClientId.isEmpty();
    }

    /**
     * Get Firebase configuration summary for logging.
     *
     * @return configuration summary string
     */
    public static String getFirebaseConfigSummary() {
        if (!firebaseEnabled) {
            return "Firebase: DISABLED";
        }
        // Only the project id and client email are printed, with the key fields left out. For
        // example, with Firebase enabled and no client email set, this gives "Firebase: ENABLED |
        // Project: p | Client: [NOT SET] | Valid: NO".
        return String.format(
                "Firebase: ENABLED | Project: %s | Client: %s | Valid: %s",
                firebaseProjectId.isEmpty() ? "[NOT SET]" : firebaseProjectId,
                firebaseClientEmail.isEmpty() ? "[NOT SET]" : firebaseClientEmail,
                isFirebaseConfigValid() ? "YES" : "NO"
        );
    }

    /**
     * Check if GA4 configuration is complete and valid.
     *
     * @return true if all required GA4 config fields are set
     */
    public static boolean isGA4ConfigValid() {
        if (!ga4Enabled) {
            return false;
        }
        // Both values must be non-empty. Whitespace alone passes, as in the Firebase check.
        return !ga4MeasurementId.isEmpty()
                && !ga4ApiSecret.isEmpty();
    }

    /**
     * Get GA4 configuration summary for logging.
     *
     * @return configuration summary string
     */
    public static String getGA4ConfigSummary() {
        if (!ga4Enabled) {
            return "GA4: DISABLED";
        }
        // The debug flag is printed even when the configuration is incomplete, for example "GA4:
        // ENABLED | Measurement ID: [NOT SET] | Debug: NO | Valid: NO".
        return String.format(
                "GA4: ENABLED | Measurement ID: %s | Debug: %s | Valid: %s",
                ga4MeasurementId.isEmpty() ? "[NOT SET]" : ga4MeasurementId,
                ga4DebugMode ? "YES" : "NO",
                isGA4ConfigValid() ? "YES" : "NO"
        );
    }

    /**
     * Validates all shop item image URLs and logs warnings for invalid/placeholder URLs
     */
    private static void validateShopImages() {
        // This runs after gunSkinShopItems is filled, so it checks every variant image URL that
        // was loaded on this call.
        ZalneTia.LOGGER.info("========================================");
        ZalneTia.LOGGER.info("Validating Shop Item Image URLs");
        ZalneTia.LOGGER.info("========================================");

        int validCount = 0;
        int invalidCount = 0;
        int placeholderCount = 0;

        // Every item lands in exactly one of the three counters, so valid, placeholder and invalid
        // add up to the total printed below.
        for (GunSkinShopItem item : gunSkinShopItems) {
            String imageUrl = item.getImageUrl();

            // A null URL is counted as missing here rather than causing an exception in the checks
            // below.
            if (imageUrl == null || imageUrl.isEmpty()) {
                ZalneTia.LOGGER.warn("[MISSING] " + item.getDisplayName() + " (" + item.getSkinId() + "): No image URL configured");
                invalidCount++;
                continue;
            }

            // Check for placeholder patterns
            if (imageUrl.startsWith("<") && imageUrl.endsWith(">")) {
                // Only values wrapped in angle brackets count as placeholders. A generated value
                // such as URL_FOR_MOD_RIFLE_IMAGE has no brackets and falls through to the URL
                // check.
                ZalneTia.LOGGER.warn("[PLACEHOLDER] " + item.getDisplayName() + " (" + item.getSkinId() + ")");
                ZalneTia.LOGGER.warn("              URL: " + imageUrl);
                placeholderCount++;
                continue;
            }

            // Try to validate URL format
            try {
                // Constructing a URL only parses the text and needs a protocol the runtime knows,
                // such as http or https; no network request is made. A value with no protocol,
                // such as the generated URL_FOR_ forms, throws and is counted as invalid.
                new URL(imageUrl);
                ZalneTia.LOGGER.info("[VALID] " + item.getDisplayName() + " (" + item.getSkinId() + ")");
                ZalneTia.LOGGER.info("        URL: " + imageUrl);
                validCount++;
            } catch (MalformedURLException e) {
                ZalneTia.LOGGER.error("[INVALID URL] " + item.getDisplayName() + " (" + item.getSkinId() + ")");
                ZalneTia.LOGGER.error("              URL: " + imageUrl);
                ZalneTia.LOGGER.error("              Error: Invalid URL format");
                invalidCount++;
            }
        }

        ZalneTia.LOGGER.info("========================================");
        ZalneTia.LOGGER.info("Image URL Validation Summary:");
        ZalneTia.LOGGER.info("  Total Items: " + gunSkinShopItems.size());
        ZalneTia.LOGGER.info("  Valid URLs: " + validCount);
        ZalneTia.LOGGER.info("  Placeholder URLs: " + placeholderCount);
        ZalneTia.LOGGER.info("  Invalid/Missing URLs: " + invalidCount);

        // Placeholders and invalid URLs are combined in the warning; for example, 2 placeholders
        // and 1 invalid URL report 3 items needing proper URLs.
        if (placeholderCount > 0 || invalidCount > 0) {
            ZalneTia.LOGGER.warn("WARNING: " + (placeholderCount + invalidCount) + " shop item(s) need proper image URLs!");
            ZalneTia.LOGGER.warn("Update the placeholder URLs in the config file with actual image URLs.");
        } else {
            ZalneTia.LOGGER.info("SUCCESS: All shop items have valid image URLs!");
        }
        ZalneTia.LOGGER.info("========================================");
    }

    /**
     * Validates default skin image URLs for each base gun
     */
    private static void validateDefaultSkinImages() {
        ZalneTia.LOGGER.info("========================================");
        ZalneTia.LOGGER.info("Validating Default Skin Image URLs");
        ZalneTia.LOGGER.info("========================================");

        // processedBases ensures each base gun is checked once. Only the first item seen for a
        // base decides its result, and later items of that base are skipped even if their value
        // differs.
        Set<String> processedBases = new HashSet<>();
        int validCount = 0;
        int invalidCount = 0;
        int placeholderCount = 0;

        for (GunSkinShopItem item : gunSkinShopItems) {
            String base = item.getBaseGunId();

            // Skip if already processed this base gun
            if (processedBases.contains(base)) {
                continue;
            }
            processedBases.add(base);

            // This value is checked with the same three rules as the item URLs: missing,
            // placeholder in angle brackets, or parseable URL.
            String imageUrl = item.getDefaultSkinImagePath();

            if (imageUrl == null || imageUrl.isEmpty()) {
                ZalneTia.LOGGER.warn("[MISSING] Base gun " + base + ": No default image URL configured");
                invalidCount++;
                continue;
            }

            // Check for placeholder patterns
            if (imageUrl.startsWith("<") && imageUrl.endsWith(">")) {
                ZalneTia.LOGGER.warn("[PLACEHOLDER] Base gun " + base);
                ZalneTia.LOGGER.warn("              URL: " + imageUrl);
                placeholderCount++;
                continue;
            }

            // Try to validate URL format
            try {
                new URL(imageUrl);
                ZalneTia.LOGGER.info("[VALID] Base gun " + base);
                ZalneTia.LOGGER.info("        URL: " + imageUrl);
                validCount++;
            } catch (MalformedURLException e) {
                ZalneTia.LOGGER.error("[INVALID URL] Base gun " + base);
                ZalneTia.LOGGER.error("              URL: " + imageUrl);
                ZalneTia.LOGGER.error("              Error: Invalid URL format");
                invalidCount++;
            }
        }

        ZalneTia.LOGGER.info("========================================");
        ZalneTia.LOGGER.info("Default Image URL Validation Summary:");
        // The total counts distinct base ids among the loaded items, so guns whose variants
        // produced no items are not included.
        ZalneTia.LOGGER.info("  Total Base Guns: " + processedBases.size());
        ZalneTia.LOGGER.info("  Valid URLs: " + validCount);
        ZalneTia.LOGGER.info("  Placeholder URLs: " + placeholderCount);
        ZalneTia.LOGGER.info("  Invalid/Missing URLs: " + invalidCount);

        // Each base gun adds to at most one counter, so the warning's total never exceeds the
        // number of bases counted above.
        if (placeholderCount > 0 || invalidCount > 0) {
            ZalneTia.LOGGER.warn("WARNING: " + (placeholderCount + invalidCount) + " base gun(s) need proper default image URLs!");
            ZalneTia.LOGGER.warn("Update the placeholder URLs in the config file with actual image URLs.");
        } else {
            ZalneTia.LOGGER.info("SUCCESS: All base guns have valid default image URLs!");
        }
        ZalneTia.LOGGER.info("========================================");
    }
}
