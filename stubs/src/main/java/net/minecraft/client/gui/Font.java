// Stand-in for Minecraft's Font: a 9-pixel line, widths measured with an AWT monospaced font
// (colour codes such as "§6" take no room).
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {
    public final int f_92718_ = 9;
    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);

    static String strip(String text) {
        return text.replaceAll("§.", "");
    }

    public int m_92895_(String text) {
        return metrics.stringWidth(strip(text));
    }
}
