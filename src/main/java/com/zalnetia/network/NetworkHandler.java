/*
 * Creates the mod's single network channel and registers every packet type on it during common
 * setup. Each registration pairs a class with its encoder, decoder constructor and handler, and
 * gives it the next id from a counter that starts at zero, so the order of the calls fixes each
 * packet's id. Both sides must register the same classes in the same order, or an id resolves to a
 * different packet type on each side.
 */
package com.zalnetia.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Subscribed to the mod event bus so that registerPackets receives FMLCommonSetupEvent.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class NetworkHandler {
    /**
     * Both acceptance predicates match only this exact string, so peers with a different value are
     * refused; a peer without the channel offers no version, and equals(null) is false, so it is
     * refused too.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The channel is named zalnetia:main. The first predicate judges the versions the client
     * accepts and the second the versions the server accepts.
     */
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("zalnetia", "main"),
        () -> PROTOCOL_VERSION,
        version -> PROTOCOL_VERSION.equals(version),
        version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Mutable static counter. After one run of registerPackets it stands at 16, so a second run
     * would register the same classes again under new ids starting at 16.
     */
    private static int packetId = 0;

    @SubscribeEvent
    public static void registerPackets(FMLCommonSetupEvent event) {
        // packetId++ hands out the current value and then increments it, so DeathBCPacket gets id
        // 0 and the next registration gets 1.
        INSTANCE.registerMessage(
            packetId++,
            DeathBCPacket.class,
            DeathBCPacket::toBytes,
            DeathBCPacket::new,
            DeathBCPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            StatsUpdatePacket.class,
            StatsUpdatePacket::toBytes,
            StatsUpdatePacket::new,
            StatsUpdatePacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            BCUpdatePacket.class,
            BCUpdatePacket::toBytes,
            BCUpdatePacket::new,
            BCUpdatePacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            StatsHUDConfigPacket.class,
            StatsHUDConfigPacket::toBytes,
            StatsHUDConfigPacket::new,
            StatsHUDConfigPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            GunShopOpenRequestPacket.class,
            GunShopOpenRequestPacket::toBytes,
            GunShopOpenRequestPacket::new,
            GunShopOpenRequestPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            GunShopDataPacket.class,
            GunShopDataPacket::toBytes,
            GunShopDataPacket::new,
            GunShopDataPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            GunShopPurchasePacket.class,
            GunShopPurchasePacket::toBytes,
            GunShopPurchasePacket::new,
            GunShopPurchasePacket::handle
        );
        
        // GunShopPurchaseResultPacket receives id 7, counting from DeathBCPacket at 0.
        INSTANCE.registerMessage(
            packetId++,
            GunShopPurchaseResultPacket.class,
            GunShopPurchaseResultPacket::toBytes,
            GunShopPurchaseResultPacket::new,
            GunShopPurchaseResultPacket::handle
        );
        
        // The inventory request and data packets get ids 8 and 9; inserting a registration above
        // them shifts both.
        INSTANCE.registerMessage(
            packetId++,
            GunSkinsInventoryRequestPacket.class,
            GunSkinsInventoryRequestPacket::toBytes,
            GunSkinsInventoryRequestPacket::new,
            GunSkinsInventoryRequestPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            GunSkinsInventoryDataPacket.class,
            GunSkinsInventoryDataPacket::toBytes,
            GunSkinsInventoryDataPacket::new,
            GunSkinsInventoryDataPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            SetGunSkinPacket.class,
            SetGunSkinPacket::toBytes,
            SetGunSkinPacket::new,
            SetGunSkinPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            GetBCUrlPacket.class,
            GetBCUrlPacket::toBytes,
            GetBCUrlPacket::new,
            GetBCUrlPacket::handle
        );
        
        INSTANCE.registerMessage(
            packetId++,
            GetBCUrlRequestPacket.class,
            GetBCUrlRequestPacket::toBytes,
            GetBCUrlRequestPacket::new,
            GetBCUrlRequestPacket::handle
        );
        
        // Mod validation check: Server asks for mod list, client responds
        INSTANCE.registerMessage(
            packetId++,
            ModValidationCheckPacket.class,
            ModValidationCheckPacket::toBytes,
            ModValidationCheckPacket::new,
            ModValidationCheckPacket::handle
        );
        
        // ModListPacket::handle is an instance method reference: the decoded packet becomes the
        // receiver and the context supplier the argument.
        INSTANCE.registerMessage(
            packetId++,
            ModListPacket.class,
            ModListPacket::toBytes,
            ModListPacket::new,
            ModListPacket::handle
        );
        
        // The last registration, with id 15; packets appended after it take 16 onward without
        // moving existing ids.
        INSTANCE.registerMessage(
            packetId++,
            OpenShopPacket.class,
            OpenShopPacket::toBytes,
            OpenShopPacket::new,
            OpenShopPacket::handle
        );
    }
}
