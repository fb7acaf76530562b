/*
 * Runs a client-only shop screen that lists gun skins and merchandise sent by the server in a
 * scrollable three-column grid under a header and two tabs, and leads the player through buying an
 * item. Item data comes in through the constructor or the static updateData, which split it into
 * per-tab item and texture lists that stay aligned by index. Clicking a card opens a modal dialog
 * whose content and clickable areas depend on purchaseState; YES sends a GunShopPurchasePacket,
 * and the static handlePurchaseResult later moves the dialog to a result state. Drawing code and
 * click code compute the same rectangles separately, so a layout change must be made in both
 * places.
 */
package com.zalnetia.clients;

import com.zalnetia.ZalneTia;
import com.zalnetia.network.GetBCUrlRequestPacket;
import com.zalnetia.network.GunShopDataPacket;
import com.zalnetia.network.GunShopPurchasePacket;
import com.zalnetia.network.GunShopPurchaseResultPacket;
import com.zalnetia.network.NetworkHandler;
import com.zalnetia.shop.GunSkinShopService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * All shop state lives in instance fields; the static methods reach the open instance by checking
 * that the current screen is a ShopUI, so they do nothing while any other screen is shown.
 */
@OnlyIn(Dist.CLIENT)
public class ShopUI extends Screen {

    // Dimensions
    private static final int HEADER_HEIGHT = 25;
    /**
     * Layout values are in screen pixels; the grid width is GRID_COLS * (ITEM_WIDTH + GRID_GAP) -
     * GRID_GAP, which is 3 * 95 - 15 = 270 here, and both drawing and click code derive positions
     * from these constants.
     */
    private static final int TAB_HEIGHT = 30;
    private static final int GRID_COLS = 3;
    private static final int ITEM_WIDTH = 80;
    private static final int ITEM_HEIGHT = 100;
    private static final int PADDING = 20;
    private static final int GRID_GAP = 15;
    /**
     * Pixels moved per unit of wheel delta in m_6050_; a delta of 1 lowers scrollOffset by 10,
     * scrolling back toward the first row.
     */
    private static final int SCROLL_SPEED = 10;

    // Shop Tabs
    private enum ShopTab {
        /**
         * The active tab selects which pair of item and texture lists getCurrentItems and
         * getCurrentTextures return.
         */
        GUN_SKINS,
        MERCHANDISE
    }

    /**
     * Used when dynamicTextures has no entry for an item's skinId, and when resolveImage cannot
     * build a location.
     */
    private static final ResourceLocation FALLBACK_IMAGE = MissingTextureAtlasSprite.m_118071_();

    // Dynamic BC top-up URL
    private static String clientGetBCUrl = "";

    /**
     * Each item list has a texture list of the same length, and index i in one matches index i in
     * the other; drawShopGrid relies on this when it calls textures.get(i).
     */
    private List<ShopItem> gunSkinItems;
    private List<ShopItem> merchandiseItems;
    private List<ResourceLocation> gunSkinTextures;
    private List<ResourceLocation> merchandiseTextures;
    /**
     * Balance used for the client-side affordability checks; it comes from the constructor or
     * updateData and is replaced by remainingBC after a successful purchase.
     */
    private int bcBalance;
    /**
     * True only when the constructor received no items; the grid is replaced by a loading message
     * until updateData clears it.
     */
    private boolean loading = false;
    /**
     * scrollOffset is kept within 0 to maxScroll by m_6050_ and reset to 0 on tab switches;
     * maxScroll depends on the active tab's item count and the screen height.
     */
    private double scrollOffset = 0;
    private double maxScroll = 0;

    /**
     * A non-null selectedItem means the modal dialog is open: the grid is not drawn, scrolling and
     * tab clicks are ignored, and clicks go to the dialog buttons for the current purchaseState.
     */
    private ShopItem selectedItem = null;
    private PurchaseState purchaseState = PurchaseState.NONE;
    /**
     * Text shown in the SUCCESS, FAILED and ALREADY_OWNED dialogs, and cleared when those dialogs
     * are closed.
     */
    private String purchaseMessage = "";

    // Current active tab
    private ShopTab currentTab = ShopTab.GUN_SKINS; // Default to gun skins

    /**
     * Dialog states. The usual path is CONFIRMING, then PURCHASING, then a result set by
     * handlePurchaseResult; FAILED can go on to REQUESTING_URL and, after showGetBCConfirmation,
     * to GET_BC_CONFIRM. NONE means no dialog is open.
     */
    private enum PurchaseState {
        NONE,
        CONFIRMING,
        PURCHASING,
        SUCCESS,
        FAILED,
        ALREADY_OWNED,
        REQUESTING_URL, // Requesting BC URL from server
        GET_BC_CONFIRM  // Showing Get BC confirmation dialog
    }

    /**
     * Splits serverItems by type into the two tabs and pairs each item with its texture from
     * dynamicTextures, keyed by skinId. With null or empty serverItems the screen starts in
     * loading mode with a zero balance and empty lists, and the given bcBalance is not stored.
     */
    public ShopUI(int bcBalance, List<GunShopDataPacket.Item> serverItems, Map<String, ResourceLocation> dynamicTextures) {
        super(Component.m_237113_("Shop"));

        this.gunSkinTextures = new ArrayList<>();
        this.merchandiseTextures = new ArrayList<>();

        if (serverItems != null && !serverItems.isEmpty()) {
            this.bcBalance = bcBalance;
            this.gunSkinItems = new ArrayList<>();
            this.merchandiseItems = new ArrayList<>();

            // Populate separate lists based on item type
            for (GunShopDataPacket.Item item : serverItems) {
                // ShopItem copies the packet fields; its owned flag is later changed in place by
                // handlePurchaseResult.
                ShopItem shopItem = new ShopItem(item.skinId, item.displayName, item.priceBC, item.image, item.owned, item.itemType, item.viewUrl);
                // An item with no entry in dynamicTextures still gets FALLBACK_IMAGE, so the
                // texture list has no gaps and keeps pace with the item list.
                ResourceLocation texture = dynamicTextures.getOrDefault(item.skinId, FALLBACK_IMAGE);

                // Any item type other than GUN_SKIN goes to the merchandise tab.
                if (item.itemType == GunShopDataPacket.ItemType.GUN_SKIN) {
                    this.gunSkinItems.add(shopItem);
                    this.gunSkinTextures.add(texture);
                } else {
                    this.merchandiseItems.add(shopItem);
                    this.merchandiseTextures.add(texture);
                }
            }
        } else {
            // updateData is what clears this flag and fills the lists later on.
            this.loading = true;
            this.bcBalance = 0;
            this.gunSkinItems = new ArrayList<>();
            this.merchandiseItems = new ArrayList<>();
        }
    }

    /**
     * calculateMaxScroll runs here because it reads f_96544_, the same value m_88315_ uses as the
     * screen height. The Back button sits inside the 25-pixel header at x 10, y 3, 60 by 18.
     */
    @Override
    protected void m_7856_() {
        this.calculateMaxScroll();

        // Back button
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), btn -> {
            // Back replaces this screen with an InventoryScreen, and does nothing when mc.f_91074_
            // is null.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.m_91152_(new InventoryScreen(mc.f_91074_));
            }
        }).m_252987_(10, 3, 60, 18).m_253136_());
    }

    /**
     * Both getters follow currentTab, so a tab switch changes the grid, its textures, the scroll
     * limit and the click targets together.
     */
    private List<ShopItem> getCurrentItems() {
        return this.currentTab == ShopTab.GUN_SKINS ? gunSkinItems : merchandiseItems;
    }

    private List<ResourceLocation> getCurrentTextures() {
        return this.currentTab == ShopTab.GUN_SKINS ? gunSkinTextures : merchandiseTextures;
    }

    /**
     * Computes how far the grid can scroll. Example with 7 items on a screen 240 high: rows =
     * ceil(7 / 3) = 3, gridHeight = 3 * 115 = 345, availableHeight = 240 - 25 - 30 - 40 = 145, and
     * maxScroll = 345 - 145 + 100 = 300. A short grid gives a negative value, which is clamped to
     * 0.
     */
    private void calculateMaxScroll() {
        List<ShopItem> items = getCurrentItems();
        int rows = (int) Math.ceil((double) items.size() / GRID_COLS);
        int gridHeight = rows * (ITEM_HEIGHT + GRID_GAP);

        // Reserve space for header, tabs and padding
        int availableHeight = this.f_96544_ - HEADER_HEIGHT - TAB_HEIGHT - PADDING * 2;
        // Add extra bottom padding below the last row
        this.maxScroll = Math.max(0, gridHeight - availableHeight + ITEM_HEIGHT);
    }

    /**
     * Resolve ResourceLocation for an item image.
     * Supports plain paths in the mod namespace or fully qualified namespaces.
     */
    private ResourceLocation resolveImage(String image) {
        // Null or empty input gives FALLBACK_IMAGE. A value without ":" is placed in the
        // "zalnetia" namespace, so "skins/a.png" becomes zalnetia:skins/a.png. Invalid
        // characters make the constructor throw; the exception is logged and the fallback is
        // returned.
        if (image == null || image.isEmpty()) {
            return FALLBACK_IMAGE;
        }

        try {
            // If no namespace provided, default to the mod namespace
            if (!image.contains(":")) {
                return new ResourceLocation("zalnetia", image);
            }

            // Fully qualified ResourceLocation (namespace:path)
            return new ResourceLocation(image);

        } catch (Exception e) {
            ZalneTia.LOGGER.error("[ShopUI] Failed to resolve image: " + image, e);
            return FALLBACK_IMAGE;
        }
    }

    /**
     * Takes fresh server data while a ShopUI is the current screen; otherwise the data is dropped.
     * It clears loading, replaces all four lists with new ones built the same way as in the
     * constructor, and recomputes maxScroll. serverItems is iterated without a null check, and
     * dynamicTextures is read for every item.
     */
    public static void updateData(int bcBalance, List<GunShopDataPacket.Item> serverItems, Map<String, ResourceLocation> dynamicTextures) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ShopUI screen) {
            screen.loading = false;
            screen.bcBalance = bcBalance;
            // New lists are created rather than cleared, and items and textures are added in
            // pairs, so each item list stays the same length as its texture list.
            screen.gunSkinItems = new ArrayList<>();
            screen.merchandiseItems = new ArrayList<>();
            screen.gunSkinTextures = new ArrayList<>();
            screen.merchandiseTextures = new ArrayList<>();

            // Populate separate lists based on item type
            for (GunShopDataPacket.Item item : serverItems) {
                ShopItem shopItem = new ShopItem(item.skinId, item.displayName, item.priceBC, item.image, item.owned, item.itemType, item.viewUrl);
                ResourceLocation texture = dynamicTextures.getOrDefault(item.skinId, FALLBACK_IMAGE);

                if (item.itemType == GunShopDataPacket.ItemType.GUN_SKIN) {
                    screen.gunSkinItems.add(shopItem);
                    screen.gunSkinTextures.add(texture);
                } else {
                    screen.merchandiseItems.add(shopItem);
                    screen.merchandiseTextures.add(texture);
                }
            }
            // Needed because the active tab's item count may have changed with the new data.
            screen.calculateMaxScroll();
        }
    }

    /**
     * Draws in layers: a dim full-screen backdrop, the red header and its centered title, the
     * tabs, then the content area below the tabs, and last the dialog over everything when one is
     * open.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int pMouseX, int pMouseY, float pPartialTick) {
        // Dark background
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xAA000000);

        int screenWidth = this.f_96543_;
        int screenHeight = this.f_96544_;

        // Draw header with red background
        guiGraphics.m_280509_(0, 0, screenWidth, HEADER_HEIGHT, 0xFFCC0000); // Red background

        // Draw header title
        String shopTitle = "Redzone SHOP";
        // Text is centered as (width - text width) / 2. The title y, (25 - 9) / 2 = 8, uses 9 as
        // the line height, the same step drawWrappedText uses between lines.
        int titleX = (screenWidth - this.f_96547_.m_92895_(shopTitle)) / 2;
        int titleY = (HEADER_HEIGHT - 9) / 2;
        guiGraphics.m_280056_(this.f_96547_, shopTitle, titleX, titleY, 0xFFFFFF, true);

        // Draw tabs - positioned directly below header, no gap
        drawTabs(guiGraphics, screenWidth, pMouseX, pMouseY);

        // Enable scissor for scrolling area - adjusted for no gap
        guiGraphics.m_280588_(0, HEADER_HEIGHT + TAB_HEIGHT, screenWidth, screenHeight);

        // Draw content
        if (loading) {
            String loadingText = "Loading shop items...";
            int lx = (screenWidth - this.f_96547_.m_92895_(loadingText)) / 2;
            // The loading text sits about midway between the tab bottom (55) and the screen
            // bottom; on a screen 240 high, ly = 55 + 185 / 2 - 9 = 55 + 92 - 9 = 138.
            int ly = HEADER_HEIGHT + TAB_HEIGHT + (screenHeight - HEADER_HEIGHT - TAB_HEIGHT) / 2 - 9;
            guiGraphics.m_280056_(this.f_96547_, loadingText, lx, ly, 0xFFFFFF, false);
        } else {
            // Normal item grid (only show if no item is selected)
            if (selectedItem == null) {
                drawShopGrid(guiGraphics, screenWidth, screenHeight, pMouseX, pMouseY);
            }
        }

        guiGraphics.m_280618_();

        // Draw purchase confirmation dialog
        if (selectedItem != null) {
            // The dialog is drawn after the grid and the tab bar so it covers them; its size and
            // button positions must match the hit tests in m_6375_.
            drawPurchaseConfirmation(guiGraphics, screenWidth, screenHeight);
        }

        super.m_88315_(guiGraphics, pMouseX, pMouseY, pPartialTick);
    }

    /**
     * Draws two 120-wide tabs side by side, centered. On a screen 400 wide, tabStartX = (400 -
     * 240) / 2 = 80, so Gun Skins spans x 80 to 199 and Merchandise spans x 200 to 319, both from
     * y 25 to 54. The active tab is lightest and has a 2-pixel red strip on top; an inactive tab
     * lightens when hovered. m_6375_ recomputes these same rectangles for clicks.
     */
    private void drawTabs(GuiGraphics guiGraphics, int screenWidth, int mouseX, int mouseY) {
        // Tab dimensions
        int tabY = HEADER_HEIGHT;
        int tabWidth = 120;
        int tabStartX = (screenWidth - (tabWidth * 2)) / 2; // Center the two tabs

        // Draw Gun Skins tab
        int gunSkinsX = tabStartX;
        boolean isGunSkinsHovered = mouseX >= gunSkinsX && mouseX < gunSkinsX + tabWidth &&
                                    mouseY >= tabY && mouseY < tabY + TAB_HEIGHT;

        int gunSkinsColor = (currentTab == ShopTab.GUN_SKINS) ? 0xFF444444 :
                            (isGunSkinsHovered ? 0xFF333333 : 0xFF222222);

        guiGraphics.m_280509_(gunSkinsX, tabY, gunSkinsX + tabWidth, tabY + TAB_HEIGHT, gunSkinsColor);

        // Active tab indicator
        if (currentTab == ShopTab.GUN_SKINS) {
            guiGraphics.m_280509_(gunSkinsX, tabY, gunSkinsX + tabWidth, tabY + 2, 0xFFCC0000);
        }

        // Tab labels show the size of each list, so the counts change when updateData replaces the
        // lists.
        String gunSkinsText = "Gun Skins (" + gunSkinItems.size() + ")";
        int gunSkinsTextX = gunSkinsX + (tabWidth - this.f_96547_.m_92895_(gunSkinsText)) / 2;
        int gunSkinsTextY = tabY + (TAB_HEIGHT - 9) / 2;
        guiGraphics.m_280056_(this.f_96547_, gunSkinsText, gunSkinsTextX, gunSkinsTextY, 0xFFFFFF, false);

        // Draw Merchandise tab
        int merchX = gunSkinsX + tabWidth;
        boolean isMerchHovered = mouseX >= merchX && mouseX < merchX + tabWidth &&
                                 mouseY >= tabY && mouseY < tabY + TAB_HEIGHT;

        int merchColor = (currentTab == ShopTab.MERCHANDISE) ? 0xFF444444 :
                         (isMerchHovered ? 0xFF333333 : 0xFF222222);

        guiGraphics.m_280509_(merchX, tabY, merchX + tabWidth, tabY + TAB_HEIGHT, merchColor);

        // Active tab indicator
        if (currentTab == ShopTab.MERCHANDISE) {
            guiGraphics.m_280509_(merchX, tabY, merchX + tabWidth, tabY + 2, 0xFFCC0000);
        }

        String merchText = "Merchandise (" + merchandiseItems.size() + ")";
        int merchTextX = merchX + (tabWidth - this.f_96547_.m_92895_(merchText)) / 2;
        int merchTextY = tabY + (TAB_HEIGHT - 9) / 2;
        guiGraphics.m_280056_(this.f_96547_, merchText, merchTextX, merchTextY, 0xFFFFFF, false);
    }

    /**
     * Lays out cards row by row: item i goes to column i % 3 and row i / 3, shifted up by
     * scrollOffset. On a screen 400 wide, gridStartX = (400 - 270) / 2 = 65, so columns start at x
     * 65, 160 and 255; item 4 is in column 1, row 1, at y 75 + 115 = 190 before scrolling.
     */
    private void drawShopGrid(GuiGraphics guiGraphics, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        int gridStartY = HEADER_HEIGHT + TAB_HEIGHT + PADDING - (int) scrollOffset;
        int gridStartX = (screenWidth - (GRID_COLS * (ITEM_WIDTH + GRID_GAP) - GRID_GAP)) / 2;

        List<ShopItem> items = getCurrentItems();
        List<ResourceLocation> textures = getCurrentTextures();

        for (int i = 0; i < items.size(); i++) {
            int col = i % GRID_COLS;
            int row = i / GRID_COLS;

            int itemX = gridStartX + col * (ITEM_WIDTH + GRID_GAP);
            int itemY = gridStartY + row * (ITEM_HEIGHT + GRID_GAP);

            // Only draw items that are visible
            if (itemY + ITEM_HEIGHT < HEADER_HEIGHT + TAB_HEIGHT || itemY > screenHeight) continue;

            // Cards that get here are at least partly visible: the check above skipped cards
            // ending above the tab bottom at y 55 and cards starting below the screen.
            ShopItem item = items.get(i);
            // textures.get(i) needs the texture list to be at least as long as the item list,
            // which the constructor and updateData ensure by adding to both together.
            ResourceLocation texture = textures.get(i);

            drawShopItem(guiGraphics, item, texture, itemX, itemY, mouseX, mouseY);
        }
    }

    /**
     * Draws one 80 by 100 card: background, 1-pixel border, a 70 by 60 image inset by 5 pixels,
     * the wrapped name, then the price. The grey look applies only to owned gun skins; owned
     * merchandise keeps the normal colors.
     */
    private void drawShopItem(GuiGraphics guiGraphics, ShopItem item, ResourceLocation texture,
                              int x, int y, int mouseX, int mouseY) {
        boolean isHovered = mouseX >= x && mouseX < x + ITEM_WIDTH &&
                           mouseY >= y && mouseY < y + ITEM_HEIGHT;

        // Only show OWNED overlay for gun skins
        boolean isOwned = item.owned && item.itemType == GunShopDataPacket.ItemType.GUN_SKIN;

        // Background
        int bgColor = isOwned ? 0xFF222222 : (isHovered ? 0xFF444444 : 0xFF333333);
        guiGraphics.m_280509_(x, y, x + ITEM_WIDTH, y + ITEM_HEIGHT, bgColor);

        // Border
        int borderColor = isOwned ? 0xFF333333 : 0xFF555555;
        guiGraphics.m_280509_(x, y, x + ITEM_WIDTH, y + 1, borderColor); // Top
        guiGraphics.m_280509_(x, y + ITEM_HEIGHT - 1, x + ITEM_WIDTH, y + ITEM_HEIGHT, borderColor); // Bottom
        guiGraphics.m_280509_(x, y, x + 1, y + ITEM_HEIGHT, borderColor); // Left
        guiGraphics.m_280509_(x + ITEM_WIDTH - 1, y, x + ITEM_WIDTH, y + ITEM_HEIGHT, borderColor); // Right

        // Item image
        int imageHeight = 60;
        drawItemImage(guiGraphics, item, texture, x + 5, y + 5, 70, imageHeight);

        // OWNED overlay for gun skins only
        if (isOwned) {
            // Drawn after the image so the translucent grey also covers the picture and the badge.
            guiGraphics.m_280509_(x, y, x + ITEM_WIDTH, y + ITEM_HEIGHT, 0x88555555);
        }

        // Item name (wrapped)
        String itemName = item.name;
        int nameColor = isOwned ? 0xFF888888 : 0xFFFFFF;
        // The name starts 8 pixels below the image: y + 5 + 60 + 8 = y + 73.
        int nameY = y + 5 + imageHeight + 8;

        // Wrap text if too long
        int maxWidth = ITEM_WIDTH - 4;
        // lines is computed only to find how many rows the name takes, so the price can go below
        // it; drawWrappedText wraps the same text with the same width and gets the same lines.
        List<String> lines = wrapText(itemName, maxWidth);
        drawWrappedText(guiGraphics, itemName, x + 2, nameY, maxWidth, nameColor);

        // Price in BC (all items, including owned merchandise)
        String priceText = item.price + " BC";
        int priceWidth = this.f_96547_.m_92895_(priceText);
        int priceX = x + (ITEM_WIDTH - priceWidth) / 2;
        // For a one-line name, priceY = y + 73 + 9 + 5 = y + 87; each extra line of name moves the
        // price down another 9 pixels.
        int priceY = nameY + lines.size() * 9 + 5;
        int priceColor = isOwned ? 0xFF666666 : 0xFFFFDD00; // Gray for owned, gold for others

        guiGraphics.m_280056_(this.f_96547_, priceText, priceX, priceY, priceColor, true);
    }

    /**
     * Draws the texture scaled to width by height. For any owned item, gun skin or merchandise, it
     * adds a green OWNED badge 45 by 15 in the top-left corner. An exception from these calls is
     * printed and the area is filled blue instead.
     */
    private void drawItemImage(GuiGraphics guiGraphics, ShopItem item, ResourceLocation texture,
                          int x, int y, int width, int height) {
        try {
            // Render the texture directly without any placeholder or blackout
            guiGraphics.m_280163_(texture, x, y, 0.0F, 0.0F, width, height, width, height);

            // Draw OWNED label
            if (item.owned) {
                // Small OWNED badge
                guiGraphics.m_280509_(x, y, x + 45, y + 15, 0xCC00AA00);
                guiGraphics.m_280056_(this.f_96547_, "OWNED", x + 5, y + 4, 0xFFFFFF, true);
            }

        } catch (Exception e) {
            // Fallback if texture fails - only show if texture can't be loaded
            e.printStackTrace();
            guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF0088FF); // Blue fallback background
        }
    }

    // Helper method to wrap text
    private List<String> wrapText(String text, int maxWidth) {
        // Greedy word wrap on single spaces: a word is added to the current line while the
        // measured width stays within maxWidth; otherwise the line is stored and the word starts a
        // new one. A single word wider than maxWidth still becomes its own unbroken line. Empty
        // text yields an empty list, because its only word is empty and the line never gets
        // content.
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
            int width = this.f_96547_.m_92895_(testLine);

            if (width <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (!currentLine.isEmpty()) {
                    lines.add(currentLine.toString());
                }
                currentLine = new StringBuilder(word);
            }
        }

        if (!currentLine.isEmpty()) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    // Draws text wrapped to maxWidth, centering each line
    private void drawWrappedText(GuiGraphics guiGraphics, String text, int x, int y, int maxWidth, int color) {
        List<String> lines = wrapText(text, maxWidth);

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineWidth = this.f_96547_.m_92895_(line);
            int lineX = x + (maxWidth - lineWidth) / 2; // Center each line
            guiGraphics.m_280056_(this.f_96547_, line, lineX, y + i * 9, color, false);
        }
    }

    /**
     * The dialog is 300 wide and centered. Merchandise gets a height of 150 to fit its button row
     * at +105, while gun skins get 130; on a 400 by 240 screen a gun skin dialog sits at x 50, y
     * 55. The name and price line appears in every state except GET_BC_CONFIRM, and each state
     * draws its own title, text and buttons.
     */
    private void drawPurchaseConfirmation(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        int dialogWidth = 300;
        int dialogHeight = selectedItem.itemType == GunShopDataPacket.ItemType.MERCHANDISE ? 150 : 130;
        int dialogX = (screenWidth - dialogWidth) / 2;
        int dialogY = (screenHeight - dialogHeight) / 2;

        // Darken background
        guiGraphics.m_280509_(0, 0, screenWidth, screenHeight, 0xCC000000);

        // Dialog box
        guiGraphics.m_280509_(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF1F1F1F);

        // Border
        guiGraphics.m_280509_(dialogX, dialogY, dialogX + dialogWidth, dialogY + 1, 0xFF555555);
        guiGraphics.m_280509_(dialogX, dialogY + dialogHeight - 1, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF555555);
        guiGraphics.m_280509_(dialogX, dialogY, dialogX + 1, dialogY + dialogHeight, 0xFF555555);
        guiGraphics.m_280509_(dialogX + dialogWidth - 1, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 0xFF555555);

        // Item name with price - but DON'T show for GET_BC_CONFIRM
        if (purchaseState != PurchaseState.GET_BC_CONFIRM) {
            String itemText = selectedItem.name + " - [" + selectedItem.price + " BC]";
            int itemX = dialogX + (dialogWidth - this.f_96547_.m_92895_(itemText)) / 2;
            guiGraphics.m_280056_(this.f_96547_, itemText, itemX, dialogY + 35, 0xFFFFDD00, false);
        }

        // Based on state
        switch (purchaseState) {
            // Merchandise gets three 80-wide buttons at x +20, +110 and +200, y +105; gun skins
            // get two 100-wide buttons at +40 and +160, y +90. m_6375_ repeats these offsets.
            case CONFIRMING:
                String title = "Purchase Confirmation";
                int titleX = dialogX + (dialogWidth - this.f_96547_.m_92895_(title)) / 2;
                guiGraphics.m_280056_(this.f_96547_, title, titleX, dialogY + 12, 0xFFFFFF, true);

                // Confirmation message
                String confirmText = "Do you want to buy this?";
                int confirmX = dialogX + (dialogWidth - this.f_96547_.m_92895_(confirmText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, confirmText, confirmX, dialogY + 55, 0xFFFFFF, false);

                // Check if user has enough BC
                boolean canAfford = bcBalance >= selectedItem.price;

                // Insufficient BC warning
                if (!canAfford) {
                    // This check only affects what is shown; the YES handler in m_6375_ repeats it
                    // before sending anything. Example: a price of 150 with a balance of 100 shows
                    // "Need 50 more" and a grey YES.
                    String errorText = "Insufficient BC! Need " + (selectedItem.price - bcBalance) + " more";
                    int errorX = dialogX + (dialogWidth - this.f_96547_.m_92895_(errorText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, errorText, errorX, dialogY + 70, 0xFFFF0000, false);
                }

                // For Merchandise: show VIEW, YES, NO buttons
                if (selectedItem.itemType == GunShopDataPacket.ItemType.MERCHANDISE) {
                    // VIEW button (blue)
                    int viewX = dialogX + 20;
                    int viewY = dialogY + 105;
                    int viewWidth = 80;
                    int viewHeight = 20;
                    guiGraphics.m_280509_(viewX, viewY, viewX + viewWidth, viewY + viewHeight, 0xFF0088FF);
                    String viewText = "VIEW";
                    int viewTextX = viewX + (viewWidth - this.f_96547_.m_92895_(viewText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, viewText, viewTextX, viewY + 6, 0xFFFFFF, true);

                    // YES button
                    int yesX = dialogX + 110;
                    int yesY = dialogY + 105;
                    int yesWidth = 80;
                    int yesHeight = 20;
                    int yesColor = canAfford ? 0xFF00AA00 : 0xFF555555;
                    guiGraphics.m_280509_(yesX, yesY, yesX + yesWidth, yesY + yesHeight, yesColor);
                    String yesText = "YES";
                    int yesTextX = yesX + (yesWidth - this.f_96547_.m_92895_(yesText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, yesText, yesTextX, yesY + 6, 0xFFFFFF, true);

                    // NO button
                    int noX = dialogX + 200;
                    int noY = dialogY + 105;
                    int noWidth = 80;
                    int noHeight = 20;
                    guiGraphics.m_280509_(noX, noY, noX + noWidth, noY + noHeight, 0xFFAA0000);
                    String noText = "NO";
                    int noTextX = noX + (noWidth - this.f_96547_.m_92895_(noText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, noText, noTextX, noY + 6, 0xFFFFFF, true);
                } else {
                    // For Gun Skins: show just YES and NO buttons
                    // YES button
                    int yesX = dialogX + 40;
                    int yesY = dialogY + 90;
                    int yesWidth = 100;
                    int yesHeight = 20;
                    int yesColor = canAfford ? 0xFF00AA00 : 0xFF555555;
                    guiGraphics.m_280509_(yesX, yesY, yesX + yesWidth, yesY + yesHeight, yesColor);
                    String yesText = "YES";
                    int yesTextX = yesX + (yesWidth - this.f_96547_.m_92895_(yesText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, yesText, yesTextX, yesY + 6, 0xFFFFFF, true);

                    // NO button
                    int noX = dialogX + 160;
                    int noY = dialogY + 90;
                    int noWidth = 100;
                    int noHeight = 20;
                    guiGraphics.m_280509_(noX, noY, noX + noWidth, noY + noHeight, 0xFFAA0000);
                    String noText = "NO";
                    int noTextX = noX + (noWidth - this.f_96547_.m_92895_(noText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, noText, noTextX, noY + 6, 0xFFFFFF, true);
                }
                break;

            // No buttons are drawn while waiting for the server, and m_7933_ does not close the
            // dialog with ESC in this state.
            case PURCHASING:
                String purchasingTitle = "Purchasing...";
                int purchasingTitleX = dialogX + (dialogWidth - this.f_96547_.m_92895_(purchasingTitle)) / 2;
                guiGraphics.m_280056_(this.f_96547_, purchasingTitle, purchasingTitleX, dialogY + 12, 0xFFFFFF, true);

                String processingText = "Processing your purchase";
                int processingX = dialogX + (dialogWidth - this.f_96547_.m_92895_(processingText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, processingText, processingX, dialogY + 55, 0xFFFFDD00, false);

                String pleaseWaitText = "Please wait...";
                int pleaseWaitX = dialogX + (dialogWidth - this.f_96547_.m_92895_(pleaseWaitText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, pleaseWaitText, pleaseWaitX, dialogY + 70, 0xFFAAAAAA, false);
                break;

            // The three result states share one layout; only the title, its color and, for FAILED,
            // the extra GET BC button differ.
            case SUCCESS:
            case FAILED:
            case ALREADY_OWNED:
                String resultTitle = purchaseState == PurchaseState.SUCCESS ? "Purchase Complete" :
                                   purchaseState == PurchaseState.ALREADY_OWNED ? "Already Owned" : "Purchase Failed";
                int resultTitleX = dialogX + (dialogWidth - this.f_96547_.m_92895_(resultTitle)) / 2;
                int titleColor = purchaseState == PurchaseState.SUCCESS ? 0xFF00FF00 :
                               purchaseState == PurchaseState.ALREADY_OWNED ? 0xFFFFDD00 : 0xFFFF0000;
                guiGraphics.m_280056_(this.f_96547_, resultTitle, resultTitleX, dialogY + 12, titleColor, true);

                int msgX = dialogX + (dialogWidth - this.f_96547_.m_92895_(purchaseMessage)) / 2;
                guiGraphics.m_280056_(this.f_96547_, purchaseMessage, msgX, dialogY + 55, 0xFFFFFFFF, false);

                // Show GET BC button for FAILED state (insufficient BC)
                if (purchaseState == PurchaseState.FAILED) {
                    // GET BC button
                    int getBCBtnX = dialogX + 40;
                    // FAILED covers both the client's own balance check and server errors, so GET
                    // BC is offered after any failure.
                    int getBCBtnY = dialogY + 90;
                    int getBCBtnWidth = 100;
                    int getBCBtnHeight = 20;
                    guiGraphics.m_280509_(getBCBtnX, getBCBtnY, getBCBtnX + getBCBtnWidth, getBCBtnY + getBCBtnHeight, 0xFFFFDD00);
                    String getBCText = "GET BC";
                    int getBCTextX = getBCBtnX + (getBCBtnWidth - this.f_96547_.m_92895_(getBCText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, getBCText, getBCTextX, getBCBtnY + 6, 0xFFFFFF, true);

                    // CLOSE button
                    int closeBtnX = dialogX + 160;
                    int closeBtnY = dialogY + 90;
                    int closeBtnWidth = 100;
                    int closeBtnHeight = 20;
                    guiGraphics.m_280509_(closeBtnX, closeBtnY, closeBtnX + closeBtnWidth, closeBtnY + closeBtnHeight, 0xFF0088FF);
                    String closeText = "CLOSE";
                    int closeTextX = closeBtnX + (closeBtnWidth - this.f_96547_.m_92895_(closeText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, closeText, closeTextX, closeBtnY + 6, 0xFFFFFF, true);
                } else {
                    // CLOSE button (centered) for other states
                    int closeX = dialogX + (dialogWidth - 100) / 2;
                    int closeY = dialogY + 90;
                    int closeWidth = 100;
                    int closeHeight = 20;
                    guiGraphics.m_280509_(closeX, closeY, closeX + closeWidth, closeY + closeHeight, 0xFF0088FF);
                    String closeText = "CLOSE";
                    int closeTextX = closeX + (closeWidth - this.f_96547_.m_92895_(closeText)) / 2;
                    guiGraphics.m_280056_(this.f_96547_, closeText, closeTextX, closeY + 6, 0xFFFFFF, true);
                }
                break;

            // Shown after GET BC is clicked, until showGetBCConfirmation moves the state on; like
            // PURCHASING, it has no buttons.
            case REQUESTING_URL:
                String requestingTitle = "Requesting...";
                int requestingTitleX = dialogX + (dialogWidth - this.f_96547_.m_92895_(requestingTitle)) / 2;
                guiGraphics.m_280056_(this.f_96547_, requestingTitle, requestingTitleX, dialogY + 12, 0xFFFFFF, true);

                String requestingText = "Getting BC URL from server";
                int requestingX = dialogX + (dialogWidth - this.f_96547_.m_92895_(requestingText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, requestingText, requestingX, dialogY + 55, 0xFFFFDD00, false);

                String waitText = "Please wait...";
                int waitX = dialogX + (dialogWidth - this.f_96547_.m_92895_(waitText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, waitText, waitX, dialogY + 70, 0xFFAAAAAA, false);
                break;

            // The name and price line is skipped in this state, so the text starts higher, at +45.
            case GET_BC_CONFIRM:
                String getBCTitle = "Get More BC";
                int getBCTitleX = dialogX + (dialogWidth - this.f_96547_.m_92895_(getBCTitle)) / 2;
                guiGraphics.m_280056_(this.f_96547_, getBCTitle, getBCTitleX, dialogY + 12, 0xFFFFDD00, true);

                String getBCText = "Open website to get more BC?";
                int getBCTextX = dialogX + (dialogWidth - this.f_96547_.m_92895_(getBCText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, getBCText, getBCTextX, dialogY + 45, 0xFFFFFFFF, false);

                String warningText = "This will open in your browser";
                int warningX = dialogX + (dialogWidth - this.f_96547_.m_92895_(warningText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, warningText, warningX, dialogY + 65, 0xFFAAAAAA, false);

                // YES button
                int getBCYesX = dialogX + 40;
                int getBCYesY = dialogY + 90;
                int getBCYesWidth = 100;
                int getBCYesHeight = 20;
                guiGraphics.m_280509_(getBCYesX, getBCYesY, getBCYesX + getBCYesWidth, getBCYesY + getBCYesHeight, 0xFF00AA00);
                String getBCYesText = "YES";
                int getBCYesTextX = getBCYesX + (getBCYesWidth - this.f_96547_.m_92895_(getBCYesText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, getBCYesText, getBCYesTextX, getBCYesY + 6, 0xFFFFFF, true);

                // NO button
                int getBCNoX = dialogX + 160;
                int getBCNoY = dialogY + 90;
                int getBCNoWidth = 100;
                int getBCNoHeight = 20;
                guiGraphics.m_280509_(getBCNoX, getBCNoY, getBCNoX + getBCNoWidth, getBCNoY + getBCNoHeight, 0xFFAA0000);
                String getBCNoText = "NO";
                int getBCNoTextX = getBCNoX + (getBCNoWidth - this.f_96547_.m_92895_(getBCNoText)) / 2;
                guiGraphics.m_280056_(this.f_96547_, getBCNoText, getBCNoTextX, getBCNoY + 6, 0xFFFFFF, true);
                break;
        }
    }

    /**
     * Scrolls only when no dialog is open and clamps the offset to 0 to maxScroll. It returns true
     * only if the offset changed, so scrolling past either end returns false. Example: an offset
     * of 5 with a delta of 1 gives -5, which is clamped to 0.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (selectedItem == null) {
            double oldOffset = this.scrollOffset;
            this.scrollOffset -= delta * SCROLL_SPEED;
            this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.maxScroll));
            return this.scrollOffset != oldOffset;
        }
        return false;
    }

    /**
     * Handles a click in priority order: the tabs when no dialog is open, then the dialog buttons
     * for the current state, and otherwise the grid cards. Every rectangle here repeats the
     * geometry used for drawing, so the two must change together.
     */
    @Override
    public boolean m_6375_(double pMouseX, double pMouseY, int pButton) {
        // Check tab clicks first (only when no purchase dialog is open)
        if (selectedItem == null) {
            int tabY = HEADER_HEIGHT;
            int tabWidth = 120;
            int tabStartX = (this.f_96543_ - (tabWidth * 2)) / 2;

            // Gun Skins tab
            int gunSkinsX = tabStartX;
            if (pMouseX >= gunSkinsX && pMouseX < gunSkinsX + tabWidth &&
                pMouseY >= tabY && pMouseY < tabY + TAB_HEIGHT) {
                // Clicking the tab that is already active uses up the click without playing a
                // sound or resetting the scroll.
                if (currentTab != ShopTab.GUN_SKINS) {
                    playButtonSound();
                    currentTab = ShopTab.GUN_SKINS;
                    scrollOffset = 0; // Reset scroll when switching tabs
                    // The tab is switched before calculateMaxScroll is called, so the limit is
                    // computed for the new tab's items.
                    calculateMaxScroll();
                }
                return true;
            }

            // Merchandise tab
            int merchX = gunSkinsX + tabWidth;
            if (pMouseX >= merchX && pMouseX < merchX + tabWidth &&
                pMouseY >= tabY && pMouseY < tabY + TAB_HEIGHT) {
                if (currentTab != ShopTab.MERCHANDISE) {
                    playButtonSound();
                    currentTab = ShopTab.MERCHANDISE;
                    scrollOffset = 0; // Reset scroll when switching tabs
                    calculateMaxScroll();
                }
                return true;
            }
        }

        // Check purchase confirmation dialog clicks
        if (selectedItem != null) {
            // Same dialog geometry as in drawPurchaseConfirmation, so the buttons below line up
            // with what is drawn.
            int dialogWidth = 300;
            int dialogHeight = selectedItem.itemType == GunShopDataPacket.ItemType.MERCHANDISE ? 150 : 130;
            int dialogX = (this.f_96543_ - dialogWidth) / 2;
            int dialogY = (this.f_96544_ - dialogHeight) / 2;

            if (purchaseState == PurchaseState.CONFIRMING) {
                // For Merchandise: Check VIEW, YES, and NO buttons
                if (selectedItem.itemType == GunShopDataPacket.ItemType.MERCHANDISE) {
                    // VIEW button
                    int viewX = dialogX + 20;
                    int viewY = dialogY + 105;
                    if (pMouseX >= viewX && pMouseX < viewX + 80 &&
                        pMouseY >= viewY && pMouseY < viewY + 20) {
                        playButtonSound();
                        // With a null or empty viewUrl, VIEW does nothing except play the sound
                        // and use up the click; the dialog stays open either way.
                        if (selectedItem.viewUrl != null && !selectedItem.viewUrl.isEmpty()) {
                            try {
                                Util.m_137581_().m_137646_(selectedItem.viewUrl);
                            } catch (Exception e) {
                                ZalneTia.LOGGER.error("Failed to open view URL: " + e.getMessage(), e);
                            }
                        }
                        return true;
                    }

                    // YES button
                    int yesX = dialogX + 110;
                    int yesY = dialogY + 105;
                    if (pMouseX >= yesX && pMouseX < yesX + 80 &&
                        pMouseY >= yesY && pMouseY < yesY + 20) {
                        playButtonSound();
                        // The balance is checked on the client before any packet is sent; if it is
                        // too low, the dialog goes straight to FAILED without contacting the
                        // server. When a packet is sent, the server's reply decides the final
                        // state.
                        if (bcBalance >= selectedItem.price) {
                            purchaseState = PurchaseState.PURCHASING;
                            // The item id and type go to the server; handlePurchaseResult later
                            // replaces PURCHASING with a result state.
                            NetworkHandler.INSTANCE.sendToServer(
                                new GunShopPurchasePacket(selectedItem.itemId, selectedItem.itemType)
                            );
                        } else {
                            purchaseState = PurchaseState.FAILED;
                            purchaseMessage = "Insufficient BC! Need " + (selectedItem.price - bcBalance) + " more";
                        }
                        return true;
                    }

                    // NO button
                    int noX = dialogX + 200;
                    // NO is in the same row as YES, so yesY is reused as its top edge.
                    if (pMouseX >= noX && pMouseX < noX + 80 &&
                        pMouseY >= yesY && pMouseY < yesY + 20) {
                        playButtonSound();
                        selectedItem = null;
                        purchaseState = PurchaseState.NONE;
                        return true;
                    }
                } else {
                    // For Gun Skins: Check YES and NO buttons only
                    // YES button
                    int yesX = dialogX + 40;
                    int yesY = dialogY + 90;
                    if (pMouseX >= yesX && pMouseX < yesX + 100 &&
                        pMouseY >= yesY && pMouseY < yesY + 20) {
                        playButtonSound();
                        if (bcBalance >= selectedItem.price) {
                            purchaseState = PurchaseState.PURCHASING;
                            NetworkHandler.INSTANCE.sendToServer(
                                new GunShopPurchasePacket(selectedItem.itemId, selectedItem.itemType)
                            );
                        } else {
                            purchaseState = PurchaseState.FAILED;
                            purchaseMessage = "Insufficient BC! Need " + (selectedItem.price - bcBalance) + " more";
                        }
                        return true;
                    }

                    // NO button
                    int noX = dialogX + 160;
                    if (pMouseX >= noX && pMouseX < noX + 100 &&
                        pMouseY >= yesY && pMouseY < yesY + 20) {
                        playButtonSound();
                        selectedItem = null;
                        purchaseState = PurchaseState.NONE;
                        return true;
                    }
                }
            } else if (purchaseState == PurchaseState.SUCCESS || purchaseState == PurchaseState.FAILED ||
                       purchaseState == PurchaseState.ALREADY_OWNED) {
                // Check for GET BC button on FAILED state
                if (purchaseState == PurchaseState.FAILED) {
                    // GET BC and CLOSE are clickable only in FAILED, matching the buttons
                    // drawPurchaseConfirmation draws for that state.
                    int getBCBtnX = dialogX + 40;
                    int getBCBtnY = dialogY + 90;
                    if (pMouseX >= getBCBtnX && pMouseX < getBCBtnX + 100 &&
                        pMouseY >= getBCBtnY && pMouseY < getBCBtnY + 20) {
                        playButtonSound();
                        // Request BC URL from server
                        purchaseState = PurchaseState.REQUESTING_URL;
                        // The dialog stays in REQUESTING_URL until showGetBCConfirmation is
                        // called; no branch here matches clicks in that state.
                        NetworkHandler.INSTANCE.sendToServer(new GetBCUrlRequestPacket());
                        return true;
                    }

                    // Check for CLOSE button on FAILED state
                    int closeBtnX = dialogX + 160;
                    int closeBtnY = dialogY + 90;
                    if (pMouseX >= closeBtnX && pMouseX < closeBtnX + 100 &&
                        pMouseY >= closeBtnY && pMouseY < closeBtnY + 20) {
                        playButtonSound();
                        selectedItem = null;
                        purchaseState = PurchaseState.NONE;
                        purchaseMessage = "";
                        return true;
                    }
                } else {
                    // CLOSE button (centered) for SUCCESS/ALREADY_OWNED
                    int closeX = dialogX + (dialogWidth - 100) / 2;
                    int closeY = dialogY + 90;
                    if (pMouseX >= closeX && pMouseX < closeX + 100 &&
                        pMouseY >= closeY && pMouseY < closeY + 20) {
                        playButtonSound();
                        selectedItem = null;
                        purchaseState = PurchaseState.NONE;
                        purchaseMessage = "";
                        return true;
                    }
                }
            } else if (purchaseState == PurchaseState.GET_BC_CONFIRM) {
                // Check YES button
                int yesX = dialogX + 40;
                int yesY = dialogY + 90;
                if (pMouseX >= yesX && pMouseX < yesX + 100 &&
                    pMouseY >= yesY && pMouseY < yesY + 20) {
                    playButtonSound();
                    // Open BC URL with player username and UUID
                    Minecraft mc = Minecraft.m_91087_();
                    // The player name is URL-encoded inside openGetBCUrl, and the UUID string is
                    // appended as it is. When mc.f_91074_ is null, nothing is opened.
                    if (mc.f_91074_ != null) {
                        String username = mc.f_91074_.m_7755_().getString();
                        String userId = mc.f_91074_.m_20148_().toString();
                        openGetBCUrl(username, userId);
                    }
                    // YES closes the dialog whether or not a URL was opened.
                    selectedItem = null;
                    purchaseState = PurchaseState.NONE;
                    return true;
                }

                // Check NO button
                int noX = dialogX + 160;
                if (pMouseX >= noX && pMouseX < noX + 100 &&
                    pMouseY >= yesY && pMouseY < yesY + 20) {
                    playButtonSound();
                    selectedItem = null;
                    purchaseState = PurchaseState.NONE;
                    return true;
                }
            }
        } else {
            // Check item clicks
            int gridStartY = HEADER_HEIGHT + TAB_HEIGHT + PADDING - (int) scrollOffset;
            // This hit test mirrors drawShopGrid, including the shift by scrollOffset.
            int gridStartX = (this.f_96543_ - (GRID_COLS * (ITEM_WIDTH + GRID_GAP) - GRID_GAP)) / 2;

            List<ShopItem> items = getCurrentItems();

            for (int i = 0; i < items.size(); i++) {
                int col = i % GRID_COLS;
                int row = i / GRID_COLS;

                int itemX = gridStartX + col * (ITEM_WIDTH + GRID_GAP);
                int itemY = gridStartY + row * (ITEM_HEIGHT + GRID_GAP);

                // Only the part of a card below the tabs is drawn, so only that part is clickable.
                if (pMouseX >= itemX && pMouseX < itemX + ITEM_WIDTH && pMouseY >= HEADER_HEIGHT + TAB_HEIGHT &&
                    pMouseY >= itemY && pMouseY < itemY + ITEM_HEIGHT) {
                    playItemClickSound();
                    // An owned item of either type opens the ALREADY_OWNED result dialog directly
                    // instead of a confirmation, so it cannot be bought again from here.
                    selectedItem = items.get(i);

                    // Check if already owned
                    if (selectedItem.owned) {
                        purchaseState = PurchaseState.ALREADY_OWNED;
                        purchaseMessage = "You already own this item!";
                    } else {
                        purchaseState = PurchaseState.CONFIRMING;
                    }
                    return true;
                }
            }
        }

        // Clicks that match no rule above are passed to the superclass.
        return super.m_6375_(pMouseX, pMouseY, pButton);
    }

    /**
     * ESC first closes an open dialog and clears the selection, state and message; with no dialog
     * open it closes the screen. During PURCHASING and REQUESTING_URL neither branch applies, so
     * the dialog stays open while the server reply is pending. Other keys go to the superclass.
     */
    @Override
    public boolean m_7933_(int pKeyCode, int pScanCode, int pModifiers) {
        if (pKeyCode == 256) { // ESC
            if (selectedItem != null && purchaseState != PurchaseState.PURCHASING && purchaseState != PurchaseState.REQUESTING_URL) {
                playButtonSound();
                selectedItem = null;
                purchaseState = PurchaseState.NONE;
                purchaseMessage = "";
                return true;
            } else if (purchaseState != PurchaseState.PURCHASING && purchaseState != PurchaseState.REQUESTING_URL) {
                this.m_7379_();
                return true;
            }
        }
        return super.m_7933_(pKeyCode, pScanCode, pModifiers);
    }

    /**
     * Calls the superclass first, then sets the current screen to null.
     */
    @Override
    public void m_7379_() {
        super.m_7379_();
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Applies the server's answer to the open ShopUI and does nothing while another screen is
     * current. On SUCCESS, the item with msg.skinId is marked owned and the balance is taken from
     * msg.remainingBC. INSUFFICIENT and any other failure both become FAILED with different
     * messages, and ALREADY_OWNED keeps its own state. The owned flag is set on the list entries,
     * which the grid reads once the dialog is closed.
     */
    public static void handlePurchaseResult(GunShopPurchaseResultPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ShopUI screen) {
            if (msg.status == GunSkinShopService.PurchaseResult.Status.SUCCESS) {
                // Update items in both gun skin and merchandise lists
                for (ShopItem item : screen.gunSkinItems) {
                    // Both lists are searched because the id may belong to either tab; each loop
                    // stops at its first match.
                    if (item.itemId.equals(msg.skinId)) {
                        item.owned = true;
                        break;
                    }
                }
                for (ShopItem item : screen.merchandiseItems) {
                    if (item.itemId.equals(msg.skinId)) {
                        item.owned = true;
                        break;
                    }
                }

                // The server's remaining balance replaces the local one, so later affordability
                // checks use it.
                screen.bcBalance = msg.remainingBC;
                screen.purchaseState = PurchaseState.SUCCESS;
                screen.purchaseMessage = "Purchase successful! Remaining BC: " + msg.remainingBC;
                screen.playSuccessSound();
            } else {
                // INSUFFICIENT ends in FAILED, so the dialog offers the GET BC button.
                if (msg.status == GunSkinShopService.PurchaseResult.Status.INSUFFICIENT) {
                    screen.purchaseState = PurchaseState.FAILED;
                    screen.purchaseMessage = "Insufficient BC. Need: " + msg.priceRequired + " BC";
                    screen.playErrorSound();
                } else if (msg.status == GunSkinShopService.PurchaseResult.Status.ALREADY_OWNED) {
                    screen.purchaseState = PurchaseState.ALREADY_OWNED;
                    screen.purchaseMessage = "You already own this item!";
                    screen.playErrorSound();
                } else {
                    screen.purchaseState = PurchaseState.FAILED;
                    screen.purchaseMessage = "Error: " + msg.message;
                    screen.playErrorSound();
                }
            }
        }
    }

    // Sound helper methods
    private void playButtonSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F)
        );
    }

    /**
     * Uses the same sound event as playButtonSound; an item click differs only by its higher pitch
     * of 1.2.
     */
    private void playItemClickSound() {
        // Higher pitch for item clicks
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.2F)
        );
    }

    private void playSuccessSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_119752_(SoundEvents.f_11871_, 1.0F)
        );
    }

    private void playErrorSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_119752_(SoundEvents.f_12507_, 1.0F)
        );
    }

    // Open the Get BC URL with player's username and UUID
    private void openGetBCUrl(String username, String userId) {
        // Builds the top-up link from the URL last stored by setGetBCUrl and returns without
        // opening anything if none is stored. A URL without '?' gets '?username=...&userId=...',
        // while one with a query already gets '&username=...'. The name is form-encoded as UTF-8,
        // so a space becomes '+'.
        String url = clientGetBCUrl;
        if (url == null || url.isEmpty()) {
            return;
        }

        // Append query parameters, using '&' if the URL already has a query
        String separator = url.contains("?") ? "&" : "?";
        url = url + separator + "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&userId=" + userId;

        try {
            // A failure to open the link is only logged; the dialog is already closed by the
            // caller.
            Util.m_137581_().m_137646_(url);
        } catch (Exception e) {
            ZalneTia.LOGGER.error("Failed to open Get BC URL: " + e.getMessage(), e);
        }
    }

    // Static method to set the BC URL
    public static void setGetBCUrl(String url) {
        // The URL is stored in a static field, so it is shared by every ShopUI instance and kept
        // when the screen is closed and reopened.
        clientGetBCUrl = url;
    }

    // Static method to switch from URL request to the BC confirmation dialog
    public static void showGetBCConfirmation() {
        // Moves only from REQUESTING_URL to GET_BC_CONFIRM; in any other state, or with another
        // screen open, the call has no effect.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ShopUI screen) {
            if (screen.purchaseState == PurchaseState.REQUESTING_URL) {
                screen.purchaseState = PurchaseState.GET_BC_CONFIRM;
            }
        }
    }

    /**
     * Mutable item record built from one GunShopDataPacket.Item. owned is changed in place by
     * handlePurchaseResult and read by the drawing and click code, and viewUrl feeds the VIEW
     * button.
     */
    public static class ShopItem {
        public String itemId;
        public String name;
        public int price;
        public String textureId;
        public boolean owned;
        public GunShopDataPacket.ItemType itemType;
        public String viewUrl;

        public ShopItem(String itemId, String name, int price, String textureId, boolean owned,
                       GunShopDataPacket.ItemType itemType, String viewUrl) {
            this.itemId = itemId;
            this.name = name;
            this.price = price;
            this.textureId = textureId;
            this.owned = owned;
            this.itemType = itemType;
            this.viewUrl = viewUrl;
        }
    }
}
