// Stand-in for Forge's ModList: minecraft, forge and the mod read from META-INF/mods.toml.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModList {
    private static ModList instance;
    private final List<IModInfo> mods = new ArrayList<>();

    private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }

    private ModList() {
        // Minecraft and Forge versions are fixed here, and only this jar's mods.toml is read,
        // while Forge lists every loaded mod.
        mods.add(new ModInfo("minecraft", new DefaultArtifactVersion("1.20.1")));
        mods.add(new ModInfo("forge", new DefaultArtifactVersion("47.2.0")));
        try (InputStream in = ModList.class.getResourceAsStream("/META-INF/mods.toml")) {
            String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher id = Pattern.compile("(?m)^modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            Matcher version = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]+)\"").matcher(toml);
            while (id.find() && version.find()) {
                mods.add(new ModInfo(id.group(1), new DefaultArtifactVersion(version.group(1))));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read META-INF/mods.toml", e);
        }
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
