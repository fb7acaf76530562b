package com.zalnetia.network;

import com.zalnetia.ZalneTia;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server requests mod list from client
 * Client responds with ModListPacket
 */
public class ModValidationCheckPacket {
    public ModValidationCheckPacket() {
    }
    
    public void toBytes(FriendlyByteBuf buf) {
        // Empty packet
    }
    
    public ModValidationCheckPacket(FriendlyByteBuf buf) {
        // Empty packet
    }
    
    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // Get client mod list from ModList and send it back to server
            List<ModListPacket.ModInfo> clientMods = ModListPacket.getClientModList();
            ModListPacket packet = new ModListPacket(clientMods.stream()
                .map(m -> new ModListPacket.ModInfo(m.modId, m.version))
                .collect(Collectors.toList()));
            NetworkHandler.INSTANCE.sendToServer(packet);
            ZalneTia.LOGGER.info("Sent mod list to server for validation");
        });
        context.setPacketHandled(true);
        return true;
    }
}
