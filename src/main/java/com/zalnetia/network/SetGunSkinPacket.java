/*
 * Carries a client's choice of skin for a base gun to the server, which saves it through
 * PlayerGunSkinsConfig. The handler reduces both ids to their name part, stores "default" when the
 * base gun itself is picked, and refuses any other skin that hasSkin does not find among the
 * player's skins for that gun. toBytes and the buffer constructor move the two ids in the same
 * order.
 */
package com.zalnetia.network;

import com.zalnetia.ZalneTia;
import com.zalnetia.playerevents.PlayerGunSkinsConfig;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent by client to persist gun skin selection
 */
public class SetGunSkinPacket {
    private final String baseGunId;
    private final String skinId;

    public SetGunSkinPacket(String baseGunId, String skinId) {
        this.baseGunId = baseGunId;
        this.skinId = skinId;
    }

    public SetGunSkinPacket(FriendlyByteBuf buf) {
        this.baseGunId = buf.m_130277_();
        this.skinId = buf.m_130277_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130070_(baseGunId);
        buf.m_130070_(skinId);
    }

    /**
     * Runs on the main thread through enqueueWork; a packet with no sending player does nothing.
     */
    public static void handle(SetGunSkinPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            String playerUUID = player.m_20148_().toString();
            
            ZalneTia.LOGGER.info("[SetGunSkinPacket] Received selection from " + player.m_7755_().getString() + " baseGun=" + msg.baseGunId + " skin=" + msg.skinId);

            // Extract gun name from base gun ID (remove namespace if present)
            String gunName = msg.baseGunId.contains(":") ? msg.baseGunId.split(":")[1] : msg.baseGunId;
            
            // If selecting base gun, use "default" as value
            String skinConfigValue;
            // The comparison uses the ids as sent, before namespace removal. For baseGunId
            // "ns:gun" with skinId "gun", this branch is not taken; skinConfigValue becomes "gun",
            // which equals gunName and passes the check below, so "gun" is stored rather than
            // "default". split keeps only the second piece, so "ns:a:b" yields "a".
            if (msg.skinId.equals(msg.baseGunId)) {
                skinConfigValue = "default";
            } else {
                // Extract skin name from full skin ID
                skinConfigValue = msg.skinId.contains(":") ? msg.skinId.split(":")[1] : msg.skinId;
            }
            
            // Only skins the player has for this gun (or the base gun itself) can be selected
            if (!"default".equals(skinConfigValue) && !skinConfigValue.equals(gunName)
                    && !hasSkin(playerUUID, gunName, skinConfigValue)) {
                ZalneTia.LOGGER.warn("[SetGunSkin] Player " + player.m_7755_().getString() + " does not own skin '" + skinConfigValue + "' for gun '" + gunName + "'");
                // A refused selection is only logged; nothing is saved and no reply goes to the
                // client.
                return;
            }
            
            // Persist the selection
            boolean success = PlayerGunSkinsConfig.setGunSkin(playerUUID, gunName, skinConfigValue);
            if (success) {
                ZalneTia.LOGGER.info("[SetGunSkin] Player " + player.m_7755_().getString() + " selected skin '" + skinConfigValue + "' for gun '" + gunName + "'");
            } else {
                ZalneTia.LOGGER.warn("[SetGunSkin] Failed to save skin selection for " + player.m_7755_().getString());
            }
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Owned skin names are reduced the same way as the request, to the piece between the first and
     * any second colon, and then matched exactly. A null list or a null entry counts as not owned.
     */
    private static boolean hasSkin(String playerUUID, String gunName, String skinName) {
        List<String> skins = PlayerGunSkinsConfig.getAvailableSkinsForGun(playerUUID, gunName);
        if (skins == null) return false;
        for (String skin : skins) {
            if (skin == null) continue;
            String name = skin.contains(":") ? skin.split(":")[1] : skin;
            if (name.equals(skinName)) return true;
        }
        return false;
    }
}
