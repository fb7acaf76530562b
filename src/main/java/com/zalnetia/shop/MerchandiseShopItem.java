/*
 * Holds one immutable shop entry (id, display name, image link, view link, integer price), usually
 * built from a Gson JSON object, and exposes its id and image link through
 * ImageDownloadService.ShopItemBase.
 */
package com.zalnetia.shop;

public class MerchandiseShopItem implements ImageDownloadService.ShopItemBase {

    private final String id;
    private final String displayName;
    private final String imageUrl;
    private final String viewUrl;
    /**
     * Set once in the constructor; fromJson stores 0 when "price_bc" is absent.
     */
    private final int priceBC;

    public MerchandiseShopItem(String id, String displayName, String imageUrl, String viewUrl, int priceBC) {
        this.id = id;
        this.displayName = displayName;
        this.imageUrl = imageUrl;
        this.viewUrl = viewUrl;
        this.priceBC = priceBC;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public int getPriceBC() {
        return priceBC;
    }

    /**
     * Each missing key gets a fallback, so {"id":"cap"} yields name "cap", empty links and price
     * 0; a present key whose value Gson cannot convert throws instead.
     */
    public static MerchandiseShopItem fromJson(com.google.gson.JsonObject obj) {
        String id = obj.has("id") ? obj.get("id").getAsString() : "";
        // The name falls back to the id, which may itself be empty.
        String name = obj.has("display_name") ? obj.get("display_name").getAsString() : id;
        String imageUrl = obj.has("image_url") ? obj.get("image_url").getAsString() : "";
        String viewUrl = obj.has("view_url") ? obj.get("view_url").getAsString() : "";
        int price = obj.has("price_bc") ? obj.get("price_bc").getAsInt() : 0;
        return new MerchandiseShopItem(id, name, imageUrl, viewUrl, price);
    }
}
