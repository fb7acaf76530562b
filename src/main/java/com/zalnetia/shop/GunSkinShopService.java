package com.zalnetia.shop;

import com.zalnetia.ServerConfig;
import com.zalnetia.ZalneTia;
import com.zalnetia.network.GunShopDataPacket;
import com.zalnetia.playerevents.PlayerInventoryAndFirebaseUtil;
import com.zalnetia.playerevents.PlayerInventoryFirestore;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side shop: the catalogue from ServerConfig and purchases paid with the player's BC.
 */
public class GunSkinShopService {

    public static class PurchaseResult {
        /**
         * Sent by ordinal in GunShopPurchaseResultPacket, so new constants may only be appended.
         */
        public enum Status {
            SUCCESS,
            INSUFFICIENT,
            ALREADY_OWNED,
            NOT_FOUND,
            ERROR
        }

        public final Status status;
        public final String message;
        public final int remainingBC;
        public final int priceRequired;

        public PurchaseResult(Status status, String message, int remainingBC, int priceRequired) {
            this.status = status;
            this.message = message;
            this.remainingBC = remainingBC;
            this.priceRequired = priceRequired;
        }
    }

    public static List<GunSkinShopItem> listItems() {
        return ServerConfig.gunSkinShopItems;
    }

    /**
     * Buys one item. A gun skin already in the Firestore inventory is ALREADY_OWNED, a short
     * balance is INSUFFICIENT; otherwise a gun skin is added to the inventory, the price is taken
     * and logged as a shop_purchase loss.
     */
    public static PurchaseResult purchase(ServerPlayer player, String itemId, GunShopDataPacket.ItemType itemType) {
        String playerUUID = player.m_20148_().toString();
        int balance = PlayerInventoryAndFirebaseUtil.getPlayerBC(player);

        Integer price = null;
        if (itemType == GunShopDataPacket.ItemType.GUN_SKIN) {
            for (GunSkinShopItem item : ServerConfig.gunSkinShopItems) {
                if (item.getSkinId().equals(itemId)) price = item.getPriceBC();
            }
        } else {
            for (MerchandiseShopItem item : ServerConfig.merchandiseShopItems) {
                if (item.getId().equals(itemId)) price = item.getPriceBC();
            }
        }
        if (price == null) {
            return new PurchaseResult(PurchaseResult.Status.NOT_FOUND, "Item not found: " + itemId, balance, 0);
        }

        boolean gunSkin = itemType == GunShopDataPacket.ItemType.GUN_SKIN;
        if (gunSkin && PlayerInventoryFirestore.hasItem(playerUUID, itemId)) {
            return new PurchaseResult(PurchaseResult.Status.ALREADY_OWNED, "You already own this item!", balance, price);
        }
        if (balance < price) {
            return new PurchaseResult(PurchaseResult.Status.INSUFFICIENT, "Insufficient BC", balance, price);
        }
        if (gunSkin && !PlayerInventoryFirestore.addItemToInventory(playerUUID, player.m_7755_().getString(), itemId)) {
            return new PurchaseResult(PurchaseResult.Status.ERROR, "Could not save the item to your inventory", balance, price);
        }

        PlayerInventoryAndFirebaseUtil.removePlayerBC(player, price);
        PlayerInventoryAndFirebaseUtil.trackCoinLoss(player, "shop_purchase", price, itemId);
        int remaining = PlayerInventoryAndFirebaseUtil.getPlayerBC(player);
        ZalneTia.LOGGER.info("[Shop] " + player.m_7755_().getString() + " bought " + itemId + " for " + price + " BC (remaining " + remaining + ")");
        return new PurchaseResult(PurchaseResult.Status.SUCCESS, "Purchase successful", remaining, price);
    }
}
