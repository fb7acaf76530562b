/*
 * Keeps client-side kill and death counts and draws them after each GUI render as a two-line panel
 * against the right edge at y 40. The setters write the static state that renderHUD reads every
 * frame; outside the client they return without effect, while clearStats resets the counts
 * unconditionally.
 */
package com.zalnetia.clients;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod.EventBusSubscriber(modid = "zalnetia", value = Dist.CLIENT)
public class KillDeathHUD {
    private static Minecraft mc;
    private static int kills = 0;
    private static int deaths = 0;
    private static boolean showStatsHUD = true; // control visibility

    /**
     * Fetched lazily and cached; it stays null outside the client, and renderHUD then returns
     * early.
     */
    private static Minecraft getMinecraft() {
        if (mc == null && FMLEnvironment.dist.isClient()) {
            mc = Minecraft.m_91087_();
        }
        return mc;
    }

    /**
     * Updates the kill/death stats.
     */
    @SuppressWarnings("ConstantConditions")
    public static void updateStats(int killCount, int deathCount) {
        if (!FMLEnvironment.dist.isClient()) return;
        kills = killCount;
        deaths = deathCount;
    }

    /**
     * Enable or disable this HUD visibility.
     */
    @SuppressWarnings("ConstantConditions")
    public static void setShowStatsHUD(boolean show) {
        if (!FMLEnvironment.dist.isClient()) return;
        showStatsHUD = show;
    }

    public static int getKills() { return kills; }
    public static int getDeaths() { return deaths; }
    public static void clearStats() { kills = 0; deaths = 0; }

    @SubscribeEvent
    public static void renderHUD(RenderGuiEvent.Post event) {
        if (!FMLEnvironment.dist.isClient()) return;

        Minecraft minecraft = getMinecraft();
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

        // Hiding only skips drawing; updateStats still records counts while the panel is hidden.
        if (!showStatsHUD) return; // visibility toggle

        GuiGraphics guiGraphics = event.getGuiGraphics();
        if (guiGraphics == null) return;

        String killText = "⚔ " + kills;
        String deathText = "☠ " + deaths;

        int killTextWidth = minecraft.f_91062_.m_92895_(killText);
        int deathTextWidth = minecraft.f_91062_.m_92895_(deathText);
        int maxWidth = Math.max(killTextWidth, deathTextWidth);
        int textHeight = minecraft.f_91062_.f_92718_;

        int padding = 4;
        int spacing = 2;
        // Two lines, a 2 px gap and 4 px of padding above and below; with a line height of 9 the
        // panel is 9*2 + 2 + 8 = 28 px tall.
        int totalHeight = textHeight * 2 + spacing + padding * 2;

        // The panel's width follows the wider line (text widths 20 and 26 put x at the right edge
        // minus 34), while each line is right-aligned separately.
        int x = minecraft.m_91268_().m_85445_() - maxWidth - padding * 2;
        int y = 40; // under BC display

        // Background panel
        guiGraphics.m_280509_(
                x,
                y,
                minecraft.m_91268_().m_85445_(),
                y + totalHeight,
                0x88000000
        );

        // Draw kill (green) and death (red)
        guiGraphics.m_280430_(minecraft.f_91062_, Component.m_237113_(killText),
                minecraft.m_91268_().m_85445_() - killTextWidth - padding,
                y + padding, 0xFF00FF00);
        // The second line sits one line height plus the spacing below the first.
        guiGraphics.m_280430_(minecraft.f_91062_, Component.m_237113_(deathText),
                minecraft.m_91268_().m_85445_() - deathTextWidth - padding,
                y + padding + textHeight + spacing, 0xFFFF0000);
    }
}
