// Stand-in for Minecraft's TextureManager: registered dynamic textures by location.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    /**
     * Only forgets the entry. Minecraft's release also closes the texture.
     */
    public void m_118513_(ResourceLocation location) {
        textures.remove(location);
    }

    public BufferedImage getImage(ResourceLocation location) {
        return textures.get(location) instanceof DynamicTexture dynamic ? dynamic.getPixels().getImage() : null;
    }
}
