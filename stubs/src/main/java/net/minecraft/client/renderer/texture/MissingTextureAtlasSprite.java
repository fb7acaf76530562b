// Stand-in for Minecraft's MissingTextureAtlasSprite: the location of the missing texture.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    public static ResourceLocation m_118071_() {
        return new ResourceLocation("minecraft", "missingno");
    }
}
