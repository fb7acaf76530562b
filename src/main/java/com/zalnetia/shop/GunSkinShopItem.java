package com.zalnetia.shop;

public class GunSkinShopItem implements ImageDownloadService.ShopItemBase {

    private final String baseGunId;
    private final String skinId;
    private final String displayName;
    private final String image;
    private final String imageUrl;
    private final int priceBC;
    private final String defaultSkinImagePath;

    public GunSkinShopItem(String baseGunId, String skinId, String displayName, String image, String imageUrl, int priceBC, String defaultSkinImagePath) {
        this.baseGunId = baseGunId;
        this.skinId = skinId;
        this.displayName = displayName;
        this.image = image;
        this.imageUrl = imageUrl;
        this.priceBC = priceBC;
        this.defaultSkinImagePath = defaultSkinImagePath;
    }

    @Override
    public String getId() {
        return skinId;
    }

    public String getBaseGunId() {
        return baseGunId;
    }

    public String getSkinId() {
        return skinId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImage() {
        return image;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public int getPriceBC() {
        return priceBC;
    }

    public String getDefaultSkinImagePath() {
        return defaultSkinImagePath;
    }

    /**
     * Builds an item from one variant of a gun's "variants" array. Absent keys get defaults, as in
     * MerchandiseShopItem.fromJson.
     */
    public static GunSkinShopItem fromJson(String baseGunId, com.google.gson.JsonObject obj) {
        String id = obj.has("id") ? obj.get("id").getAsString() : "";
        String name = obj.has("display_name") ? obj.get("display_name").getAsString() : id;
        String image = obj.has("image") ? obj.get("image").getAsString() : "";
        String imageUrl = obj.has("image_url") ? obj.get("image_url").getAsString() : "";
        int price = obj.has("price_bc") ? obj.get("price_bc").getAsInt() : 0;
        String defaultSkinImage = obj.has("default_skin_image") ? obj.get("default_skin_image").getAsString() : "";
        return new GunSkinShopItem(baseGunId, id, name, image, imageUrl, price, defaultSkinImage);
    }
}
