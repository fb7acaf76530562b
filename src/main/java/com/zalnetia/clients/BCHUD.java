package com.zalnetia.clients;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Registered for the client dist only. renderHUD runs on RenderGuiEvent.Post, so the panel is
 * drawn after the rest of the GUI for each frame.
 */
@Mod.EventBusSubscriber(modid = "zalnetia", value = Dist.CLIENT)
public class BCHUD {
    /**
     * Filled lazily by getMinecraft and left null off the client.
     */
    private static Minecraft mc;
    private static int currentBC = 0;
    private static Integer deathBC = null; // null = not in death drop mode
    
    private static Minecraft getMinecraft() {
        if (mc == null && FMLEnvironment.dist.isClient()) {
            mc = Minecraft.m_91087_();
        }
        return mc;
    }
    
    @SuppressWarnings("ConstantConditions")
    public static void setCurrentBC(int bc) {
        // Calls on a non-client dist are ignored, so the value only changes on the client.
        if (!FMLEnvironment.dist.isClient()) return;
        currentBC = bc;
    }
    
    @SuppressWarnings("ConstantConditions")
    public static void setDeathBC(int bc) {
        if (!FMLEnvironment.dist.isClient()) return;
        deathBC = bc;
    }
    
    public static Integer getDeathBC() {
        return deathBC;
    }
    
    public static void clearDeathBC() {
        deathBC = null;
    }
    
    /**
     * Only deathBC is reset. currentBC keeps its last value until the next setCurrentBC.
     */
    public static void onPlayerRespawn() {
        // Clear death BC to return to normal display mode
        clearDeathBC();
    }
    
    @SubscribeEvent
    public static void renderHUD(RenderGuiEvent.Post event) {
        if (!FMLEnvironment.dist.isClient()) return; // Only run on client
        
        Minecraft minecraft = getMinecraft();
        // Skips the frame while any of these three is null, so the dereferences below cannot
        // throw.
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        
        GuiGraphics guiGraphics = event.getGuiGraphics();
        if (guiGraphics == null) return;
        
        // Check if player is dead (showing death drop information)
        boolean isDead = minecraft.f_91074_.m_21224_();
        // The death value is used only when both conditions hold. A dead player with no deathBC
        // still sees currentBC.
        int bcCount;
        
        if (isDead && deathBC != null) {
            // Player is dead - show BC they had before death
            bcCount = deathBC;
        } else {
            // Player is alive - show current BC
            bcCount = currentBC;
        }
        
        // Format BC amount with comma separators
        String bcText = "\ud83d\udcb0    " + String.format("%,d", bcCount) + " BC";
        
        // Calculate text dimensions
        int textWidth = minecraft.f_91062_.m_92895_(bcText);
        int textHeight = minecraft.f_91062_.f_92718_;
        
        // Position in top-right corner with some padding
        int padding = 4;
        // The panel is textWidth + 8 wide and ends at the screen edge. For a width of 320 and text
        // of 60, x is 252 and the text spans 256 to 316.
        int x = minecraft.m_91268_().m_85445_() - textWidth - (padding * 2);
        // KillDeathHUD draws at y = 40. With a font height of 9, this panel ends at 10 + 9 + 8 =
        // 27.
        int y = 10;
        
        // Draw background panel (semi-transparent black)
        guiGraphics.m_280509_(
            x,                          // left
            y,                          // top
            minecraft.m_91268_().m_85445_(), // right
            y + textHeight + (padding * 2),  // bottom
            0x88000000                  // ARGB color (semi-transparent black)
        );
        
        // Draw text with gold color
        guiGraphics.m_280430_(
            minecraft.f_91062_,
            Component.m_237113_(bcText),
            x + padding,
            y + padding,
            0xFFFFD700  // Gold color
        );
    }
}
