/*
 * Checks a client's reported mods against the server whitelist in ServerConfig, which maps each
 * mod id to a version, and builds the server's own mod list from Forge's ModList.
 * validateClientMods puts client mods not on the whitelist in the extra list and whitelisted ids
 * the client lacks in the missing list. When strict matching is on, it also records whitelisted
 * mods whose versions differ. ValidationResult gathers these lists and turns them into a
 * colour-coded message.
 */
package com.zalnetia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModValidation {
    
    public static class ModInfo {
        public String modId;
        public String version;
        
        public ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }
        
        @Override
        public String toString() {
            return modId + " v" + version;
        }
    }
    
    public static class VersionMismatch {
        public String modId;
        public String clientVersion;
        public String serverVersion;
        
        public VersionMismatch(String modId, String clientVersion, String serverVersion) {
            this.modId = modId;
            this.clientVersion = clientVersion;
            this.serverVersion = serverVersion;
        }
        
        @Override
        public String toString() {
            return modId + " (client: " + clientVersion + ", server: " + serverVersion + ")";
        }
    }
    
    public static class ValidationResult {
        public boolean isValid;
        public List<ModInfo> extraMods = new ArrayList<>();
        public List<String> missingMods = new ArrayList<>();
        public List<VersionMismatch> versionMismatchMods = new ArrayList<>();
        
        /**
         * Each non-empty category becomes one line: a red heading, then grey comma-separated
         * entries using the § formatting codes. If all three lists are empty, the result is an
         * empty string.
         */
        public String getErrorMessage() {
            StringBuilder sb = new StringBuilder();
            if (!extraMods.isEmpty()) {
                sb.append("§cExtra mods installed: §7");
                for (int i = 0; i < extraMods.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(extraMods.get(i).toString());
                }
                sb.append("\n");
            }
            if (!missingMods.isEmpty()) {
                sb.append("§cMissing required mods: §7");
                for (int i = 0; i < missingMods.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(missingMods.get(i));
                }
                sb.append("\n");
            }
            if (!versionMismatchMods.isEmpty()) {
                sb.append("§cMod version mismatches: §7");
                for (int i = 0; i < versionMismatchMods.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(versionMismatchMods.get(i).toString());
                }
                sb.append("\n");
            }
            return sb.toString();
        }
    }
    
    public static ValidationResult validateClientMods(List<ModInfo> clientMods) {
        ValidationResult result = new ValidationResult();
        Map<String, String> whitelistedMods = ServerConfig.whitelistedMods;

        if (whitelistedMods == null || whitelistedMods.isEmpty()) {
            result.isValid = true; // No whitelist configured, allow all
            return result;
        }

        for (ModInfo clientMod : clientMods) {
            if (!whitelistedMods.containsKey(clientMod.modId)) {
                result.extraMods.add(clientMod);
            } else if (ServerConfig.strictModVersionMatching) {
                String whitelistedVersion = whitelistedMods.get(clientMod.modId);
                // The check is an exact string comparison, so "1.0" and "1.0.0" count as a
                // mismatch.
                if (!clientMod.version.equals(whitelistedVersion)) {
                    result.versionMismatchMods.add(new VersionMismatch(clientMod.modId, clientMod.version, whitelistedVersion));
                }
            }
        }
        
        // This is a nested scan over both lists. Example: whitelist {a, b} and client [a, c] give
        // extra [c] and missing [b].
        for (String whitelistedModId : whitelistedMods.keySet()) {
            boolean found = false;
            for (ModInfo clientMod : clientMods) {
                if (clientMod.modId.equals(whitelistedModId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.missingMods.add(whitelistedModId);
            }
        }

        // A result is valid only with no extra mods and no missing mods. Mismatches count only
        // under strict matching, which is also the only mode that records them.
        result.isValid = result.extraMods.isEmpty() && result.missingMods.isEmpty() && 
                        (result.versionMismatchMods.isEmpty() || !ServerConfig.strictModVersionMatching);
        return result;
    }

    public static List<ModInfo> getServerModList() {
        List<ModInfo> mods = new ArrayList<>();
        // If ModList.get() returns null, the method returns an empty list instead of failing.
        ModList modList = ModList.get();
        if (modList != null) {
            for (IModInfo modInfo : modList.getMods()) {
                // The version is stored as the string form of Forge's version object, so it can be
                // compared with the whitelist's version strings.
                mods.add(new ModInfo(modInfo.getModId(), modInfo.getVersion().toString()));
            }
        }
        return mods;
    }
}
