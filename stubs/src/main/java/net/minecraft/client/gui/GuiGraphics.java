// Stand-in for Minecraft's GuiGraphics: paints fills, text, blits of registered textures (the
// missing texture as a plain magenta and black placeholder) and scissor onto a BufferedImage.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final Graphics2D g;

    public GuiGraphics(Minecraft minecraft, BufferedImage target) {
        this.minecraft = minecraft;
        this.g = target.createGraphics();
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280056_(font, text.getString(), x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // Formatting codes are removed and the whole string takes one colour, unlike Minecraft,
        // which applies § codes as colour changes while drawing.
        String plain = Font.strip(text);
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        g.setFont(font.awtFont);
        if (shadow) {
            g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
            g.drawString(plain, x + 1, y + 9);
        }
        g.setColor(new Color(argb, true));
        g.drawString(plain, x, y + 8);
        return x + font.m_92895_(plain);
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        BufferedImage image = minecraft.m_91097_().getImage(texture);
        if (image == null) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    m_280509_(x + i * width / 2, y + j * height / 2, x + (i + 1) * width / 2, y + (j + 1) * height / 2,
                            (i + j) % 2 == 0 ? 0xFFF800F8 : 0xFF000000);
                }
            }
            return;
        }
        float sx = image.getWidth() / (float) textureWidth;
        float sy = image.getHeight() / (float) textureHeight;
        g.drawImage(image, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) ((u + width) * sx), (int) ((v + height) * sy), null);
    }

    /**
     * Each call replaces the clip. Minecraft keeps a stack of scissor areas, where a nested area
     * is cut down to the one around it.
     */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
        g.setClip(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Clears all clipping at once, whereas Minecraft's matching call pops only the latest scissor
     * area and restores the one before it.
     */
    public void m_280618_() {
        g.setClip(null);
    }
}
