/*
 * Shows a scrollable three-column grid of guns and, once a gun is clicked, a grid of that gun's
 * skins with a "default" entry first. openFromInventory shows the screen in a loading state and
 * sends an inventory request. populateFromServer then stores the data, clears loading and
 * recomputes the scroll limit. Drawing and click hit-testing derive cell positions from the same
 * formulas and scrollOffset, so both must change together. Picking a skin runs a setgunskin chat
 * command and records the choice locally; the Back button or a right-click leaves the skin grid.
 */
package com.zalnetia.clients;

import com.zalnetia.ZalneTia;
import com.zalnetia.network.GunSkinsInventoryRequestPacket;
import com.zalnetia.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GunSkinsScreen extends Screen {
    private static final int HEADER_HEIGHT = 25;
    private static final int GRID_COLS = 3;
    private static final int ITEM_WIDTH = 80;
    private static final int ITEM_HEIGHT = 100;
    private static final int PADDING = 20;
    private static final int GRID_GAP = 15;
    private static final int SCROLL_SPEED = 10;

    /**
     * Texture drawn for any gun or skin id that has no entry in dynamicTextures.
     */
    private static final ResourceLocation FALLBACK_IMAGE = MissingTextureAtlasSprite.m_118071_();

    private final Screen previousScreen;
    private final Player player;

    private boolean loading = true;
    /**
     * Pixels the grid is shifted up; clamped to 0..maxScroll and reset to 0 on every switch
     * between grids.
     */
    private double scrollOffset = 0;
    private double maxScroll = 0;

    // Data
    private List<String> availableGuns = new ArrayList<>();
    /**
     * Keyed by base gun id; a value equal to the gun id itself marks the default skin as equipped.
     */
    private Map<String, String> currentSkinPerGun = new HashMap<>();
    /**
     * Skin ids per base gun, without the default entry, which getSkinsWithDefault prepends.
     */
    private Map<String, List<String>> availableSkinsPerGun = new HashMap<>();
    /**
     * Keyed by base gun id or skin id; the default skin reuses its base gun's texture.
     */
    private Map<String, ResourceLocation> dynamicTextures = new HashMap<>();

    // Current view state
    private String selectedBaseGun = null;
    private String selectedSkinId = null;

    public GunSkinsScreen(Player player, Screen previousScreen) {
        super(Component.m_237113_("Gun Skins"));
        this.player = player;
        this.previousScreen = previousScreen;
    }

    /**
     * Recomputes maxScroll for the active grid and adds the Back button in the header. From the
     * skin grid the button returns to the gun grid and re-runs this method so the limit fits the
     * gun list; from the gun grid it shows previousScreen.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        calculateMaxScroll();

        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), btn -> {
            if (selectedBaseGun != null) {
                selectedBaseGun = null;
                selectedSkinId = null;
                scrollOffset = 0;
                m_7856_();
            } else {
                this.f_96541_.m_91152_(previousScreen);
            }
        }).m_252987_(10, 3, 60, 18).m_253136_());
    }

    /**
     * Stores the given collections directly; skin clicks later write into currentSkinPerGun.
     */
    public void populateFromServer(List<String> availableGuns, Map<String, String> currentSkinPerGun, Map<String, List<String>> availableSkinsPerGun, Map<String, ResourceLocation> dynamicTextures) {
        this.loading = false;
        this.availableGuns = availableGuns;
        this.currentSkinPerGun = currentSkinPerGun;
        this.availableSkinsPerGun = availableSkinsPerGun;
        this.dynamicTextures = dynamicTextures;
        calculateMaxScroll();
    }

    private void calculateMaxScroll() {
        List<?> displayItems = selectedBaseGun == null ? availableGuns : getSkinsWithDefault(selectedBaseGun);
        // Rows are 115 px apart, ITEM_HEIGHT + GRID_GAP as in drawing. For 7 items and height
        // 240: 3 rows = 345, available = 175, maxScroll = 170.
        int rows = (int) Math.ceil(displayItems.size() / (double) GRID_COLS);
        int gridHeight = rows * (ITEM_HEIGHT + GRID_GAP);
        // Visible grid area: the space below the header, less 40 px.
        int availableHeight = this.f_96544_ - HEADER_HEIGHT - 40;
        this.maxScroll = Math.max(0, gridHeight - availableHeight);
    }

    /**
     * Draws the backdrop, the red header and a centered title, limits drawing to the area below
     * the header while the grid is drawn, and lifts that limit before the widgets so the Back
     * button in the header stays visible.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xAA000000);
        guiGraphics.m_280509_(0, 0, this.f_96543_, HEADER_HEIGHT, 0xFFCC0000);

        // "tacz:ak47" is shown as "Select Skin for AK47".
        String title = selectedBaseGun == null ? "Gun Skins Inventory" : "Select Skin for " + selectedBaseGun.replace("tacz:", "").toUpperCase();
        int titleX = (this.f_96543_ - this.f_96547_.m_92895_(title)) / 2;
        int titleY = (HEADER_HEIGHT - this.f_96547_.f_92718_) / 2;
        guiGraphics.m_280056_(this.f_96547_, title, titleX, titleY, 0xFFFFFF, true);

        guiGraphics.m_280588_(0, HEADER_HEIGHT, this.f_96543_, this.f_96544_);

        if (loading) {
            String loadingText = "Loading gun skins...";
            int lx = (this.f_96543_ - this.f_96547_.m_92895_(loadingText)) / 2;
            int ly = HEADER_HEIGHT + (this.f_96544_ - HEADER_HEIGHT) / 2 - this.f_96547_.f_92718_;
            guiGraphics.m_280056_(this.f_96547_, loadingText, lx, ly, 0xFFFFFF, false);
        } else {
            if (selectedBaseGun == null) {
                drawGunGrid(guiGraphics, mouseX, mouseY);
            } else {
                drawSkinGrid(guiGraphics, mouseX, mouseY);
            }
        }

        guiGraphics.m_280618_();
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawGunGrid(GuiGraphics g, int mouseX, int mouseY) {
        int gridStartY = HEADER_HEIGHT + PADDING - (int) scrollOffset;
        // The grid is 3*80 + 2*15 = 270 px wide; at a width of 400 the first column starts at x
        // 65.
        int gridStartX = (this.f_96543_ - (GRID_COLS * ITEM_WIDTH + (GRID_COLS - 1) * GRID_GAP)) / 2;

        for (int i = 0; i < availableGuns.size(); i++) {
            int col = i % GRID_COLS;
            int row = i / GRID_COLS;
            int x = gridStartX + col * (ITEM_WIDTH + GRID_GAP);
            int y = gridStartY + row * (ITEM_HEIGHT + GRID_GAP);
            // Skips cells wholly above the header or starting past the bottom edge.
            if (y + ITEM_HEIGHT < HEADER_HEIGHT || y > this.f_96544_) continue;

            g.m_280509_(x, y, x + ITEM_WIDTH, y + ITEM_HEIGHT, 0xFF222222);
            g.m_280509_(x, y, x + ITEM_WIDTH, y + 2, 0xFF00AA00);

            String baseGun = availableGuns.get(i);
            ResourceLocation texture = dynamicTextures.getOrDefault(baseGun, FALLBACK_IMAGE);
            // Draws the whole 70x60 texture region inset 5 px from the cell corner.
            g.m_280163_(texture, x + 5, y + 5, 0, 0, 70, 60, 70, 60);

            String name = baseGun.replace("tacz:", "").toUpperCase();
            int textX = x + ITEM_WIDTH / 2 - this.f_96547_.m_92895_(name) / 2;
            g.m_280056_(this.f_96547_, name, textX, y + 70, 0xFFFFFF, false);
        }
    }

    private void drawSkinGrid(GuiGraphics g, int mouseX, int mouseY) {
        List<String> skins = getSkinsWithDefault(selectedBaseGun);
        String currentSkin = currentSkinPerGun.get(selectedBaseGun);
        int gridStartY = HEADER_HEIGHT + PADDING - (int) scrollOffset;
        int gridStartX = (this.f_96543_ - (GRID_COLS * ITEM_WIDTH + (GRID_COLS - 1) * GRID_GAP)) / 2;

        for (int i = 0; i < skins.size(); i++) {
            int col = i % GRID_COLS;
            int row = i / GRID_COLS;
            int x = gridStartX + col * (ITEM_WIDTH + GRID_GAP);
            int y = gridStartY + row * (ITEM_HEIGHT + GRID_GAP);
            if (y + ITEM_HEIGHT < HEADER_HEIGHT || y > this.f_96544_) continue;

            String skinId = skins.get(i);
            boolean isDefaultSkin = "default".equals(skinId);
            // For the default entry, a stored value equal to the base gun id also counts as
            // equipped.
            boolean isEquipped = skinId.equals(currentSkin) || (isDefaultSkin && selectedBaseGun.equals(currentSkin));

            int bgColor = isEquipped ? 0xFF444444 : 0xFF222222;
            g.m_280509_(x, y, x + ITEM_WIDTH, y + ITEM_HEIGHT, bgColor);

            int borderColor = isEquipped ? 0xFFFFAA00 : 0xFF00AA00;
            g.m_280509_(x, y, x + ITEM_WIDTH, y + 2, borderColor);

            ResourceLocation texture = isDefaultSkin ? dynamicTextures.getOrDefault(selectedBaseGun, FALLBACK_IMAGE) : dynamicTextures.getOrDefault(skinId, FALLBACK_IMAGE);
            g.m_280163_(texture, x + 5, y + 5, 0, 0, 70, 60, 70, 60);

            String displayName = getDisplayName(skinId, selectedBaseGun);
            // "DESERTCAMOUFLAGE" becomes "DESERTCAMO..".
            if (displayName.length() > 10) displayName = displayName.substring(0, 10) + "..";
            int textX = x + ITEM_WIDTH / 2 - this.f_96547_.m_92895_(displayName) / 2;
            g.m_280056_(this.f_96547_, displayName, textX, y + 70, 0xFFFFFF, false);

            if (isEquipped) {
                g.m_280509_(x + 5, y + 5, x + 60, y + 20, 0xCC00AA00);
                g.m_280056_(this.f_96547_, "SELECTED", x + 7, y + 9, 0xFFFFFF, true);
            }
        }
    }

    /**
     * A left click hit-tests the active grid; a right click in the skin grid returns to the gun
     * grid. Other clicks, and left clicks that miss every cell, go to the superclass.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (selectedBaseGun == null) {
                int gridStartY = HEADER_HEIGHT + PADDING - (int) scrollOffset;
                int gridStartX = (this.f_96543_ - (GRID_COLS * ITEM_WIDTH + (GRID_COLS - 1) * GRID_GAP)) / 2;

                for (int i = 0; i < availableGuns.size(); i++) {
                    int col = i % GRID_COLS;
                    int row = i / GRID_COLS;
                    int x = gridStartX + col * (ITEM_WIDTH + GRID_GAP);
                    int y = gridStartY + row * (ITEM_HEIGHT + GRID_GAP);

                    // The mouseY >= HEADER_HEIGHT test stops a click on the header, including the
                    // Back button, from selecting a cell scrolled beneath it.
                    if (mouseX >= x && mouseX < x + ITEM_WIDTH && mouseY >= HEADER_HEIGHT && mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                        selectedBaseGun = availableGuns.get(i);
                        selectedSkinId = null;
                        scrollOffset = 0;
                        m_7856_();
                        return true;
                    }
                }
            } else {
                List<String> skins = getSkinsWithDefault(selectedBaseGun);
                int gridStartY = HEADER_HEIGHT + PADDING - (int) scrollOffset;
                int gridStartX = (this.f_96543_ - (GRID_COLS * ITEM_WIDTH + (GRID_COLS - 1) * GRID_GAP)) / 2;

                for (int i = 0; i < skins.size(); i++) {
                    int col = i % GRID_COLS;
                    int row = i / GRID_COLS;
                    int x = gridStartX + col * (ITEM_WIDTH + GRID_GAP);
                    int y = gridStartY + row * (ITEM_HEIGHT + GRID_GAP);

                    if (mouseX >= x && mouseX < x + ITEM_WIDTH && mouseY >= HEADER_HEIGHT && mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                        String skinId = skins.get(i);

                        // Only the gun id is lower-cased: gun "tacz:AK47" with skin "red" gives
                        // "setgunskin tacz:ak47 red".
                        String gunName = selectedBaseGun.toLowerCase();
                        String cmd = "setgunskin " + gunName + " " + skinId;

                        ZalneTia.LOGGER.info("[GunSkinsScreen] Running command: /" + cmd);
                        // Sends the command only when all three references exist; the local state
                        // below is updated either way.
                        if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.f_108617_ != null) {
                            f_96541_.f_91074_.f_108617_.m_246623_(cmd);
                        }

                        selectedSkinId = skinId;
                        // Moves the SELECTED badge at once, without waiting for any reply.
                        currentSkinPerGun.put(selectedBaseGun, skinId);
                        return true;
                    }
                }
            }
        } else if (button == 1 && selectedBaseGun != null) {
            selectedBaseGun = null;
            selectedSkinId = null;
            scrollOffset = 0;
            m_7856_();
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double oldOffset = scrollOffset;
        // A delta of -1 adds 10 px and +1 subtracts 10, clamped to 0..maxScroll; the event is
        // reported as handled even when the offset does not change.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - delta * SCROLL_SPEED));
        if (oldOffset != scrollOffset) m_7856_();
        return true;
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(previousScreen);
    }

    /**
     * Does nothing without a player. The screen stays in the loading state until
     * populateFromServer is called.
     */
    public static void openFromInventory(Screen inventoryScreen) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.m_91152_(new GunSkinsScreen(mc.f_91074_, inventoryScreen));
            NetworkHandler.INSTANCE.sendToServer(new GunSkinsInventoryRequestPacket());
        }
    }

    /**
     * Builds a new list on each call with "default" at index 0, so a gun with no skins still shows
     * one cell, and drawing and clicking index the same list.
     */
    private List<String> getSkinsWithDefault(String baseGun) {
        List<String> result = new ArrayList<>();
        result.add("default");
        result.addAll(this.availableSkinsPerGun.getOrDefault(baseGun, new ArrayList<>()));
        return result;
    }

    /**
     * For gun "tacz:ak47" and skin "tacz:AK47_Red", the lower-cased prefix "tacz:ak47_" is
     * stripped, giving "RED".
     */
    private String getDisplayName(String skinId, String baseGun) {
        if ("default".equals(skinId)) return "DEFAULT";
        String gunPrefix = baseGun.toLowerCase() + "_";
        String name = skinId.toLowerCase();
        if (name.startsWith(gunPrefix)) name = name.substring(gunPrefix.length());
        return name.toUpperCase();
    }
}
