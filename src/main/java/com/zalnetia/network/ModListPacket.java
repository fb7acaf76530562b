/*
 * Carries a list of mod id and version pairs from the client to the server and checks it there.
 * getClientModList builds the list from the loaded mods, leaving out minecraft and forge. toBytes
 * writes a count and the pairs, and the buffer constructor reads them back. handle converts each
 * pair to ModValidation.ModInfo and runs ModValidation.validateClientMods; on failure it passes
 * the error text to the player's connection and logs a kick.
 */
package com.zalnetia.network;

import com.zalnetia.ModValidation;
import com.zalnetia.ZalneTia;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to send client mod list to server for validation
 */
public class ModListPacket {
    /**
     * Not final, and the list constructor stores the caller's list as given.
     */
    private List<ModInfo> mods;
    
    public static class ModInfo {
        public String modId;
        public String version;
        
        public ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }
    }
    
    public ModListPacket() {
        this.mods = new ArrayList<>();
    }
    
    public ModListPacket(List<ModInfo> mods) {
        this.mods = mods;
    }
    
    public void toBytes(FriendlyByteBuf buf) {
        // The count is a plain four-byte int, which the buffer constructor reads back with
        // readInt.
        buf.writeInt(mods.size());
        for (ModInfo mod : mods) {
            buf.m_130070_(mod.modId);
            buf.m_130070_(mod.version);
        }
    }
    
    public ModListPacket(FriendlyByteBuf buf) {
        this.mods = new ArrayList<>();
        // size comes from the sender and drives the loop; pairs are added in the order they were
        // written.
        int size = buf.readInt();
        for (int i = 0; i < size; i++) {
            String modId = buf.m_130136_(32767);
            String version = buf.m_130136_(32767);
            this.mods.add(new ModInfo(modId, version));
        }
    }
    
    /**
     * An instance method, so the decoded packet's own mods list is what gets validated; it returns
     * true in every case.
     */
    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            
            // Convert to ModValidation.ModInfo for validation
            List<ModValidation.ModInfo> clientMods = new ArrayList<>();
            for (ModListPacket.ModInfo mod : mods) {
                clientMods.add(new ModValidation.ModInfo(mod.modId, mod.version));
            }
            
            // Validate on server
            ModValidation.ValidationResult result = ModValidation.validateClientMods(clientMods);
            if (!result.isValid) {
                String errorMsg = result.getErrorMessage();
                // The text starts with a section-sign formatting code, followed by the validator's
                // error message on a new line.
                player.f_8906_.m_9942_(Component.m_237113_("\u00a7cMod Validation Failed:\n" + errorMsg));
                ZalneTia.LOGGER.warn("Player " + player.m_7755_().getString() + " was kicked for mod validation failure:\n" + errorMsg);
            } else {
                ZalneTia.LOGGER.info("Player " + player.m_7755_().getString() + " passed mod validation");
            }
        });
        context.setPacketHandled(true);
        return true;
    }
    
    /**
     * Get client mod list from ModList.get()
     */
    public static List<ModInfo> getClientModList() {
        List<ModInfo> mods = new ArrayList<>();
        ModList modList = ModList.get();
        
        // If ModList.get() yields null, the method returns an empty list.
        if (modList != null) {
            // Iterate through mods
            for (IModInfo modInfo : modList.getMods()) {
                String modId = modInfo.getModId();
                // Skip standard Minecraft mods
                if (!modId.equals("minecraft") && !modId.equals("forge")) {
                    mods.add(new ModInfo(modId, modInfo.getVersion().toString()));
                }
            }
        }
        
        return mods;
    }
}
