package com.zalnetia;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zalnetia.firebase.FirestoreQuery;
import com.zalnetia.firebase.FirestoreUtil;
import com.zalnetia.playerevents.GunSkinSwapper;
import com.zalnetia.playerevents.PlayerGunSkinsConfig;
import com.zalnetia.playerevents.PlayerInventoryAndFirebaseUtil;
import com.zalnetia.playerevents.PlayerInventoryFirestore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModInfo;

@Mod.EventBusSubscriber
public class GameCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(gameHelp());
        dispatcher.register(loadJson());
        dispatcher.register(giveBC());
        dispatcher.register(setBC());
        dispatcher.register(getBC());
        dispatcher.register(withdrawBC());
        dispatcher.register(depositBC());
        dispatcher.register(bcRefreshCommand());
        dispatcher.register(statsCommand());
        dispatcher.register(resetStatsCommand());
        dispatcher.register(bcActivityCommand());
        
        // Register lobby command if showLobby is true
        if (ServerConfig.showLobby) {
            dispatcher.register(lobbyCommand());
        }
        
        // Register Firebase commands
        dispatcher.register(firebaseRead());
        dispatcher.register(firebaseWrite());
        dispatcher.register(firebaseUpdate());
        dispatcher.register(firebaseDelete());
        dispatcher.register(firebaseRefresh());
        dispatcher.register(firebaseTest());
        dispatcher.register(refreshLeaderboardCommand());
        
        // Register inventory commands
        dispatcher.register(viewInventoryCommand());
        dispatcher.register(addInventoryItemCommand());
        dispatcher.register(removeInventoryItemCommand());
        dispatcher.register(clearInventoryCommand());
        
        // Register gun skins commands
        dispatcher.register(viewGunSkinsCommand());
        dispatcher.register(setGunSkinCommand());
        dispatcher.register(removeGunSkinCommand());
        dispatcher.register(clearGunSkinsCommand());
        
        // Register mod list logging command
        dispatcher.register(logModsCommand());
        
        // Register shop commands
        dispatcher.register(loadShopCommand());
        dispatcher.register(shopCommand());
        dispatcher.register(downloadConfigCommand());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> loadJson() {
        return Commands.m_82127_("loadjson_rzg")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .executes(ctx -> {
                    boolean success = ServerConfig.load();
                    if (success) {
                        // Rebuild gun skin mappings to apply any changes
                        GunSkinSwapper.rebuildMappings();
                        ctx.getSource().m_288197_(() -> Component.m_237113_("[ZalneTia] Config reloaded from JSON."), false);
                    } else {
                        ctx.getSource().m_81352_(Component.m_237113_("[ZalneTia] Failed to load config."));
                    }
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> gameHelp() {
        return Commands.m_82127_("helpgame")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    src.m_288197_(() -> Component.m_237113_("Game Commands:"), false);
                    src.m_288197_(() -> Component.m_237113_("/helpgame - Show this help menu."), false);
                    src.m_288197_(() -> Component.m_237113_("/loadjson_rzg - Reload config from JSON."), false);
                    if (ServerConfig.showLobby) {
                        src.m_288197_(() -> Component.m_237113_("/lobby - Return to the lobby server."), false);
                    }
                    src.m_288197_(() -> Component.m_237113_("/givebc <player> <amount> - Give Battle Coins to a player."), false);
                    src.m_288197_(() -> Component.m_237113_("/getbc <player> - Check a player's Battle Coins."), false);
                    src.m_288197_(() -> Component.m_237113_("/setbc <player> <amount> - Set a player's Battle Coins to an exact amount."), false);
                    src.m_288197_(() -> Component.m_237113_("/withdrawbc <amount> - Withdraw virtual BC as physical items to hold/trade."), false);
                    src.m_288197_(() -> Component.m_237113_("/depositbc - Deposit physical BC items to virtual balance."), false);
                    src.m_288197_(() -> Component.m_237113_("/bcactivity - View your last 5 Battle Coin activities and current balance."), false);
                    src.m_288197_(() -> Component.m_237113_("/bcrefresh - Sync your BC with Firebase to get external changes."), false);
                    src.m_288197_(() -> Component.m_237113_("/stats [player] - View kill/death statistics for yourself or another player."), false);
                    src.m_288197_(() -> Component.m_237113_("/resetstats [player] - Reset all players' or a specific player's stats for the current gamemode (OP/Console only)."), false);
                    if (ZalneTia.isFirebaseAvailable()) {
                        src.m_288197_(() -> Component.m_237113_("Firebase Commands:"), false);
                        src.m_288197_(() -> Component.m_237113_("/fbread <collection> <document> - Read a document from Firestore"), false);
                        src.m_288197_(() -> Component.m_237113_("/fbwrite <collection> <document> <key> <value> - Write data to Firestore"), false);
                        src.m_288197_(() -> Component.m_237113_("/fbupdate <collection> <document> <key> <value> - Update document in Firestore"), false);
                        src.m_288197_(() -> Component.m_237113_("/fbdelete <collection> <document> - Delete document from Firestore"), false);
                        src.m_288197_(() -> Component.m_237113_("/fbrefresh - Refresh Firebase authentication"), false);
                        src.m_288197_(() -> Component.m_237113_("/fbtest - Test Firebase connection"), false);
                    } else {
                        src.m_288197_(() -> Component.m_237113_("Firebase: DISABLED").m_130940_(ChatFormatting.RED), false);
                    }
                    
                    if (ServerConfig.leaderboardHologramEnabled) {
                        src.m_288197_(() -> Component.m_237113_("/refreshleaderboard - Refresh the leaderboard hologram data"), false);
                    }
                    
                    // Inventory commands
                    src.m_288197_(() -> Component.m_237113_("Inventory Commands:"), false);
                    src.m_288197_(() -> Component.m_237113_("/inventory - View your Firestore inventory"), false);
                    src.m_288197_(() -> Component.m_237113_("/addinventoryitem <player> <itemId> - Add item to player's inventory (OP)"), false);
                    src.m_288197_(() -> Component.m_237113_("/removeinventoryitem <player> <itemId> - Remove item from player's inventory (OP)"), false);
                    src.m_288197_(() -> Component.m_237113_("/clearinventory <player> - Clear player's inventory (OP)"), false);
                    
                    // Gun skins commands
                    src.m_288197_(() -> Component.m_237113_("Gun Skins Commands:"), false);
                    src.m_288197_(() -> Component.m_237113_("/gunskins - View your configured gun skins"), false);
                    src.m_288197_(() -> Component.m_237113_("/setgunskin <gunId> - Show available skins for a gun"), false);
                    src.m_288197_(() -> Component.m_237113_("/setgunskin <gunId> <skinId|default> - Equip a skin you own"), false);
                    src.m_288197_(() -> Component.m_237113_("/removegunskin <gunId> - Remove skin (reset to default)"), false);
                    src.m_288197_(() -> Component.m_237113_("/cleargunskins [player] - Clear all gun skins"), false);
                    
                    src.m_288197_(() -> Component.m_237113_("/loadshop_rzg - Refresh all shop images (delete cache and re-download)"), false);
                    src.m_288197_(() -> Component.m_237113_("/shop - Open the RedZone shop"), false);
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> lobbyCommand() {
        return Commands.m_82127_("lobby")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    ServerPlayer player = (ServerPlayer) ctx.getSource().m_81373_();
                    ServerHopCommand.sendSwitch(player, "lobby");
                    player.m_213846_(Component.m_237113_("Sending you to the lobby...").m_130940_(ChatFormatting.GREEN));
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> giveBC() {
        return Commands.m_82127_("givebc")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    
                                    // Add BC to player's virtual balance
                                    PlayerInventoryAndFirebaseUtil.addPlayerBC(player, amount);
                                    
                                    // Track coin collection activity
                                    String adminName = ctx.getSource().m_81373_() != null ? 
                                        ctx.getSource().m_81373_().m_7755_().getString() : "Console";
                                    PlayerInventoryAndFirebaseUtil.trackCoinCollection(player, "admin_command", adminName, amount);
                                    
                                    player.m_213846_(
                                            Component.m_237113_("You received +" + String.format("%,d", amount) + " BC!")
                                                    .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GREEN))
                                    );
                                    
                                    ctx.getSource().m_288197_(() ->
                                            Component.m_237113_("Gave " + String.format("%,d", amount) + " BC to " + player.m_7755_().getString()), true);
                                    return 1;
                                })
                        )
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> getBC() {
        return Commands.m_82127_("getbc")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                            int totalBC = PlayerInventoryAndFirebaseUtil.countPlayerBattleCoins(player);
                            
                            ctx.getSource().m_288197_(() -> 
                                Component.m_237113_(player.m_7755_().getString() + " has " + totalBC + " Battle Coins")
                                    .m_130940_(ChatFormatting.GOLD), false);
                            return 1;
                        })
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> setBC() {
        return Commands.m_82127_("setbc")
                .requires(source -> source.m_81373_() == null)  // Console only
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                    int target = IntegerArgumentType.getInteger(ctx, "amount");
                                    
                                    PlayerInventoryAndFirebaseUtil.setPlayerBC(player, target);
                                    
                                    ctx.getSource().m_288197_(() ->
                                            Component.m_237113_("Set " + player.m_7755_().getString() + "'s Battle Coins to " + String.format("%,d", target)), true);
                                    player.m_213846_(
                                            Component.m_237113_("Your Battle Coins have been set to " + String.format("%,d", target))
                                                    .m_130940_(ChatFormatting.YELLOW)
                                    );
                                    return 1;
                                })
                        )
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> withdrawBC() {
        return Commands.m_82127_("withdrawbc")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            if (!(ctx.getSource().m_81373_() instanceof ServerPlayer)) {
                                ctx.getSource().m_81352_(Component.m_237113_("This command can only be used by players!"));
                                return 1;
                            }
                            
                            ServerPlayer player = (ServerPlayer) ctx.getSource().m_81373_();
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            int currentBC = PlayerInventoryAndFirebaseUtil.getPlayerBC(player);
                            
                            if (currentBC < amount) {
                                player.m_213846_(Component.m_237113_("You don't have enough BC! Balance: " + String.format("%,d", currentBC) + " BC").m_130940_(ChatFormatting.RED));
                                return 1;
                            }
                            
                            // Remove BC from virtual balance
                            PlayerInventoryAndFirebaseUtil.removePlayerBC(player, amount);
                            
                            // Give physical BC items to player in stacks of up to 127
                            int remaining = amount;
                            while (remaining > 0) {
                                int stackSize = Math.min(remaining, 127);
                                ItemStack bcStack = new ItemStack(ModItems.BATTLE_COIN.get(), stackSize);
                                boolean success = player.m_36356_(bcStack);
                                
                                if (!success) {
                                    // Drop items if inventory is full
                                    player.m_36176_(bcStack, false);
                                }
                                
                                remaining -= stackSize;
                            }
                            
                            player.m_213846_(Component.m_237113_("Withdrew " + String.format("%,d", amount) + " BC as physical items").m_130940_(ChatFormatting.GREEN));
                            return 1;
                        })
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> depositBC() {
        return Commands.m_82127_("depositbc")
                .executes(ctx -> {
                    if (!(ctx.getSource().m_81373_() instanceof ServerPlayer)) {
                        ctx.getSource().m_81352_(Component.m_237113_("This command can only be used by players!"));
                        return 1;
                    }
                    
                    ServerPlayer player = (ServerPlayer) ctx.getSource().m_81373_();
                    int physicalBC = 0;
                    
                    // Collect physical battle coins from player's main inventory
                    for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
                        ItemStack stack = player.m_150109_().f_35974_.get(i);
                        
                        // Only deposit physical battle coin items
                        if (stack.m_41720_() == ModItems.BATTLE_COIN.get()) {
                            physicalBC += PlayerInventoryAndFirebaseUtil.getPhysicalBCValue(stack);
                            player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
                        }
                    }
                    
                    if (physicalBC == 0) {
                        player.m_213846_(Component.m_237113_("You don't have any physical BC items to deposit!").m_130940_(ChatFormatting.RED));
                        return 1;
                    }
                    
                    // Add BC to virtual balance
                    PlayerInventoryAndFirebaseUtil.addPlayerBC(player, physicalBC);
                    
                    player.m_213846_(Component.m_237113_("Deposited " + String.format("%,d", physicalBC) + " BC to your virtual balance").m_130940_(ChatFormatting.GREEN));
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> statsCommand() {
        return Commands.m_82127_("stats")
                .executes(ctx -> {
                    // Show own stats
                    if (!(ctx.getSource().m_81373_() instanceof ServerPlayer)) {
                        ctx.getSource().m_81352_(Component.m_237113_("This command can only be used by players!"));
                        return 1;
                    }
                    
                    ServerPlayer player = (ServerPlayer) ctx.getSource().m_81373_();
                    sendPlayerStats(ctx.getSource(), player, true);
                    return 1;
                })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            // Show other player's stats
                            ServerPlayer targetPlayer = EntityArgument.m_91474_(ctx, "player");
                            sendPlayerStats(ctx.getSource(), targetPlayer, false);
                            return 1;
                        })
                );
    }
    
    private static void sendPlayerStats(CommandSourceStack source, ServerPlayer player, boolean isSelf) {
        int kills = PlayerInventoryAndFirebaseUtil.getPlayerKills(player);
        int deaths = PlayerInventoryAndFirebaseUtil.getPlayerDeaths(player);
        double kd = PlayerInventoryAndFirebaseUtil.getPlayerKDRatio(player);
        
        String playerName = isSelf ? "Your" : player.m_7755_().getString() + "'s";
        
        source.m_288197_(() -> 
            Component.m_237113_("═══════════════════════════")
                .m_130940_(ChatFormatting.GOLD), false);
        source.m_288197_(() -> 
            Component.m_237113_(playerName + " Stats:")
                .m_130940_(ChatFormatting.YELLOW)
                .m_130940_(ChatFormatting.BOLD), false);
        source.m_288197_(() -> 
            Component.m_237113_("  Kills: " + kills)
                .m_130940_(ChatFormatting.GREEN), false);
        source.m_288197_(() -> 
            Component.m_237113_("  Deaths: " + deaths)
                .m_130940_(ChatFormatting.RED), false);
        source.m_288197_(() -> 
            Component.m_237113_("  K/D Ratio: " + String.format("%.2f", kd))
                .m_130940_(ChatFormatting.AQUA), false);
        source.m_288197_(() -> 
            Component.m_237113_("═══════════════════════════")
                .m_130940_(ChatFormatting.GOLD), false);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> resetStatsCommand() {
        return Commands.m_82127_("resetstats")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP or console only
                .executes(ctx -> {
                    // Reset all players' stats for current gamemode
                    MinecraftServer server = ctx.getSource().m_81377_();
                    String gameMode = ServerConfig.gameMode;
                    
                    ctx.getSource().m_288197_(() -> 
                        Component.m_237113_("Resetting all player stats for gamemode: " + gameMode + "...")
                            .m_130940_(ChatFormatting.YELLOW), true);
                    
                    // Reset stats for all online players
                    int resetCount = PlayerInventoryAndFirebaseUtil.resetAllStats(server);
                    
                    if (resetCount > 0) {
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("Successfully reset stats for " + resetCount + " online player(s) in gamemode '" + gameMode + "'")
                                .m_130940_(ChatFormatting.GREEN), true);
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("Offline players will have their stats reset when they rejoin.")
                                .m_130940_(ChatFormatting.GRAY), false);
                    } else {
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("No online players found. Stats will be reset for offline players when they rejoin.")
                                .m_130940_(ChatFormatting.YELLOW), false);
                    }
                    
                    ZalneTia.LOGGER.info("Stats reset command executed by " + 
                        (ctx.getSource().m_81373_() != null ? ctx.getSource().m_81373_().m_7755_().getString() : "Console") +
                        " for gamemode: " + gameMode);
                    return 1;
                })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            // Reset specific player's stats
                            ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                            boolean success = PlayerInventoryAndFirebaseUtil.resetPlayerStats(player);
                            
                            if (success) {
                                ctx.getSource().m_288197_(() -> 
                                    Component.m_237113_("Successfully reset stats for " + player.m_7755_().getString() + " in gamemode '" + ServerConfig.gameMode + "'")
                                        .m_130940_(ChatFormatting.GREEN), true);
                                player.m_213846_(
                                    Component.m_237113_("Your kill and death statistics for gamemode '" + ServerConfig.gameMode + "' have been reset to 0.")
                                        .m_130940_(ChatFormatting.YELLOW));
                                
                                ZalneTia.LOGGER.info("Stats reset for " + player.m_7755_().getString() + " by " +
                                    (ctx.getSource().m_81373_() != null ? ctx.getSource().m_81373_().m_7755_().getString() : "Console"));
                            } else {
                                ctx.getSource().m_81352_(
                                    Component.m_237113_("Failed to reset stats for " + player.m_7755_().getString())
                                        .m_130940_(ChatFormatting.RED));
                            }
                            return 1;
                        })
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> bcRefreshCommand() {
        return Commands.m_82127_("bcrefresh")
                .executes(ctx -> {
                    // Refresh own BC
                    Entity source = ctx.getSource().m_81373_();
                    
                    if (!(source instanceof ServerPlayer)) {
                        ctx.getSource().m_81352_(Component.m_237113_("This command can only be used by players!"));
                        return 1;
                    }
                    
                    if (!ZalneTia.isFirebaseAvailable()) {
                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                        return 1;
                    }
                    
                    ServerPlayer player = (ServerPlayer) source;
                    
                    try {
                        player.m_213846_(Component.m_237113_("Refreshing your BC from Firebase...").m_130940_(ChatFormatting.YELLOW));
                        
                        // Refresh player BC
                        PlayerInventoryAndFirebaseUtil.refreshPlayerBC(player);
                        
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("Failed to refresh BC: " + e.getMessage()));
                        ZalneTia.LOGGER.error("Error refreshing BC for player " + player.m_7755_().getString() + ": " + e.getMessage(), e);
                    }
                    
                    return 1;
                })
                .then(Commands.m_82129_("username", StringArgumentType.word())
                        .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP or console only
                        .executes(ctx -> {
                            // Refresh another player's BC (OP only)
                            String username = StringArgumentType.getString(ctx, "username");
                            MinecraftServer server = ctx.getSource().m_81377_();
                            
                            // Find the player
                            ServerPlayer targetPlayer = server.m_6846_().m_11255_(username);
                            
                            if (targetPlayer == null) {
                                ctx.getSource().m_81352_(Component.m_237113_("Player '" + username + "' not found or not online!").m_130940_(ChatFormatting.RED));
                                return 1;
                            }
                            
                            if (!ZalneTia.isFirebaseAvailable()) {
                                ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                                return 1;
                            }
                            
                            try {
                                ctx.getSource().m_288197_(() -> 
                                    Component.m_237113_("Refreshing BC for " + username + " from Firebase...")
                                        .m_130940_(ChatFormatting.YELLOW), true);
                                
                                // Refresh target player's BC
                                PlayerInventoryAndFirebaseUtil.refreshPlayerBC(targetPlayer);
                                
                                ctx.getSource().m_288197_(() -> 
                                    Component.m_237113_("✓ BC refreshed for " + username)
                                        .m_130940_(ChatFormatting.GREEN), true);
                                
                                targetPlayer.m_213846_(
                                    Component.m_237113_("Your BC has been refreshed from Firebase by an administrator")
                                        .m_130940_(ChatFormatting.YELLOW)
                                );
                                
                            } catch (Exception e) {
                                ctx.getSource().m_81352_(Component.m_237113_("Failed to refresh BC for " + username + ": " + e.getMessage()));
                                ZalneTia.LOGGER.error("Error refreshing BC for player " + username + ": " + e.getMessage(), e);
                            }
                            
                            return 1;
                        })
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> bcActivityCommand() {
        return Commands.m_82127_("bcactivity")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    Entity ent = ctx.getSource().m_81373_();
                    if (!(ent instanceof ServerPlayer)) {
                        ctx.getSource().m_81352_(Component.m_237113_("This command can only be used by players!"));
                        return 1;
                    }
                    if (!ZalneTia.isFirebaseAvailable()) {
                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                        return 1;
                    }
                    ServerPlayer player = (ServerPlayer) ent;
                    String playerUUID = player.m_20148_().toString();
                    
                    try {
                        // Refresh BC from Firebase to sync any external changes
                        player.m_213846_(Component.m_237113_("Refreshing your BC from Firebase...").m_130940_(ChatFormatting.YELLOW));
                        PlayerInventoryAndFirebaseUtil.refreshPlayerBC(player);
                        
                        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
                        
                        // Query last 5 activities ordered by timestamp desc
                        FirestoreQuery q = new FirestoreQuery("bc_activities")
                                .where("playerUUID", "EQUAL", playerUUID)
                                .orderByDesc("timestamp")
                                .limit(5);
                        
                        List<Map<String, Object>> docs = firestore.runQuery(q);
                        
                        // Display activities
                        player.m_213846_(Component.m_237113_("Your last 5 BC activities:").m_130940_(ChatFormatting.GOLD));
                        if (docs.isEmpty()) {
                            player.m_213846_(Component.m_237113_("No activities found.").m_130940_(ChatFormatting.GRAY));
                        } else {
                            for (Map<String, Object> d : docs) {
                                String ts = d.get("timestamp") instanceof String ? (String) d.get("timestamp") : "";
                                String gamemode = d.get("gameMode") instanceof String ? (String) d.get("gameMode") : "";
                                String eventKind = d.get("eventKind") instanceof String ? (String) d.get("eventKind") : "";
                                String source = d.get("source") instanceof String ? (String) d.get("source") : "";
                                String context = d.get("context") instanceof String ? (String) d.get("context") : "";
                                boolean hasBalance = d.containsKey("currentBalance");
                                int balanceVal = hasBalance && d.get("currentBalance") instanceof Number ? ((Number) d.get("currentBalance")).intValue() : 0;
                                int amount = d.get("amount") instanceof Number ? ((Number) d.get("amount")).intValue() : (d.get("changedAmount") instanceof Number ? ((Number) d.get("changedAmount")).intValue() : 0);

                                // Map docs that only carry a transactionType
                                String txType = d.get("transactionType") instanceof String ? (String) d.get("transactionType") : "";
                                if (eventKind.isEmpty() && !txType.isEmpty()) {
                                    eventKind = "delta";
                                    source = txType;
                                }

                                // Determine color and sign: inbound (+) for collect or delta added*; outbound (-) for loss or delta reduced*
                                boolean isInbound = eventKind.equalsIgnoreCase("collect") || (eventKind.equalsIgnoreCase("delta") && source.startsWith("added"));
                                boolean isOutbound = eventKind.equalsIgnoreCase("loss") || (eventKind.equalsIgnoreCase("delta") && source.startsWith("reduced"));
                                ChatFormatting color = isInbound ? ChatFormatting.GREEN : (isOutbound ? ChatFormatting.RED : ChatFormatting.GRAY);
                                String sign = isInbound ? "+" : (isOutbound ? "-" : "");

                                String label = eventKind.isEmpty() ? "activity" : eventKind;
                                if (!source.isEmpty()) label += ":" + source;

                                net.minecraft.network.chat.MutableComponent line = Component.m_237113_("  [" + ts + "] " + gamemode + " ")
                                        .m_130940_(ChatFormatting.GRAY)
                                        .m_7220_(Component.m_237113_(label + " ").m_130940_(ChatFormatting.AQUA))
                                        .m_7220_(Component.m_237113_(sign + amount).m_130940_(color));
                                if (context != null && !context.isEmpty()) {
                                    line.m_7220_(Component.m_237113_(" (" + context + ")").m_130940_(ChatFormatting.DARK_GRAY));
                                }
                                if (hasBalance) {
                                    line.m_7220_(Component.m_237113_(" (balance " + balanceVal + ")").m_130940_(ChatFormatting.GRAY));
                                }
                                player.m_213846_(line);
                            }
                        }
                        
                        // Display current BC
                        int totalBC = PlayerInventoryAndFirebaseUtil.countPlayerBattleCoins(player);
                        player.m_213846_(Component.m_237113_("Current BC: " + totalBC).m_130940_(ChatFormatting.AQUA));
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("Failed to fetch activities: " + e.getMessage()));
                    }
                    return 1;
                });
    }

    // ===== Firebase Commands =====

    private static LiteralArgumentBuilder<CommandSourceStack> firebaseRead() {
        return Commands.m_82127_("fbread")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .then(Commands.m_82129_("collection", StringArgumentType.word())
                        .then(Commands.m_82129_("document", StringArgumentType.word())
                                .executes(ctx -> {
                                    String collection = StringArgumentType.getString(ctx, "collection");
                                    String document = StringArgumentType.getString(ctx, "document");
                                    
                                    if (!ZalneTia.isFirebaseAvailable()) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                                        return 1;
                                    }
                                    
                                    try {
                                        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
                                        Optional<Map<String, Object>> result = firestore.readDocument(collection, document);
                                        
                                        if (result.isPresent()) {
                                            Map<String, Object> data = result.get();
                                            ctx.getSource().m_288197_(() -> 
                                                Component.m_237113_("Document found: " + data.toString()).m_130940_(ChatFormatting.GREEN), false);
                                        } else {
                                            ctx.getSource().m_288197_(() -> 
                                                Component.m_237113_("Document not found: " + collection + "/" + document).m_130940_(ChatFormatting.YELLOW), false);
                                        }
                                    } catch (RuntimeException e) {
                                        if (e.getMessage().contains("401") || e.getMessage().contains("UNAUTHENTICATED")) {
                                            ctx.getSource().m_81352_(Component.m_237113_("Authentication failed. Firebase credentials may have expired. Please check server logs."));
                                        } else {
                                            ctx.getSource().m_81352_(Component.m_237113_("Error reading document: " + e.getMessage()));
                                        }
                                    } catch (Exception e) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Error reading document: " + e.getMessage()));
                                    }
                                    
                                    return 1;
                                })
            )
        );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> firebaseWrite() {
        return Commands.m_82127_("fbwrite")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .then(Commands.m_82129_("collection", StringArgumentType.word())
                        .then(Commands.m_82129_("document", StringArgumentType.word())
                                .then(Commands.m_82129_("key", StringArgumentType.word())
                                        .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    String collection = StringArgumentType.getString(ctx, "collection");
                                                    String document = StringArgumentType.getString(ctx, "document");
                                                    String key = StringArgumentType.getString(ctx, "key");
                                                    String value = StringArgumentType.getString(ctx, "value");
                                                    
                                                    if (!ZalneTia.isFirebaseAvailable()) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                                                        return 1;
                                                    }
                                                    
                                                    try {
                                                        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
                                                        Map<String, Object> data = new HashMap<>();
                                                        
                                                        // Try to parse value as different types
                                                        Object parsedValue = parseValue(value);
                                                        data.put(key, parsedValue);
                                                        data.put("lastModified", Instant.now().toString());
                                                        
                                                        boolean success = firestore.writeDocument(collection, document, data);
                                                        
                                                        if (success) {
                                                            ctx.getSource().m_288197_(() -> 
                                                                Component.m_237113_("Successfully wrote to " + collection + "/" + document).m_130940_(ChatFormatting.GREEN), false);
                                                        } else {
                                                            ctx.getSource().m_81352_(Component.m_237113_("Failed to write document"));
                                                        }
                                                    } catch (RuntimeException e) {
                                                        if (e.getMessage().contains("401") || e.getMessage().contains("UNAUTHENTICATED")) {
                                                            ctx.getSource().m_81352_(Component.m_237113_("Authentication failed. Firebase credentials may have expired. Please check server logs."));
                                                        } else {
                                                            ctx.getSource().m_81352_(Component.m_237113_("Error writing document: " + e.getMessage()));
                                                        }
                                                    } catch (Exception e) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("Error writing document: " + e.getMessage()));
                                                    }
                                                    
                                                    return 1;
                                                })
            )
        )));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> firebaseUpdate() {
        return Commands.m_82127_("fbupdate")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .then(Commands.m_82129_("collection", StringArgumentType.word())
                        .then(Commands.m_82129_("document", StringArgumentType.word())
                                .then(Commands.m_82129_("key", StringArgumentType.word())
                                        .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    String collection = StringArgumentType.getString(ctx, "collection");
                                                    String document = StringArgumentType.getString(ctx, "document");
                                                    String key = StringArgumentType.getString(ctx, "key");
                                                    String value = StringArgumentType.getString(ctx, "value");
                                                    
                                                    if (!ZalneTia.isFirebaseAvailable()) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                                                        return 1;
                                                    }
                                                    
                                                    try {
                                                        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
                                                        Map<String, Object> updates = new HashMap<>();
                                                        
                                                        Object parsedValue = parseValue(value);
                                                        updates.put(key, parsedValue);
                                                        updates.put("lastModified", Instant.now().toString());
                                                        
                                                        boolean success = firestore.updateDocument(collection, document, updates);
                                                        
                                                        if (success) {
                                                            ctx.getSource().m_288197_(() -> 
                                                                Component.m_237113_("Successfully updated " + collection + "/" + document).m_130940_(ChatFormatting.GREEN), false);
                                                        } else {
                                                            ctx.getSource().m_81352_(Component.m_237113_("Failed to update document"));
                                                        }
                                                    } catch (RuntimeException e) {
                                                        if (e.getMessage().contains("401") || e.getMessage().contains("UNAUTHENTICATED")) {
                                                            ctx.getSource().m_81352_(Component.m_237113_("Authentication failed. Firebase credentials may have expired. Please check server logs."));
                                                        } else {
                                                            ctx.getSource().m_81352_(Component.m_237113_("Error updating document: " + e.getMessage()));
                                                        }
                                                    } catch (Exception e) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("Error updating document: " + e.getMessage()));
                                                    }
                                                    
                                                    return 1;
                                                })
            )
        )));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> firebaseDelete() {
        return Commands.m_82127_("fbdelete")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .then(Commands.m_82129_("collection", StringArgumentType.word())
                        .then(Commands.m_82129_("document", StringArgumentType.word())
                                .executes(ctx -> {
                                    String collection = StringArgumentType.getString(ctx, "collection");
                                    String document = StringArgumentType.getString(ctx, "document");
                                    
                                    if (!ZalneTia.isFirebaseAvailable()) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                                        return 1;
                                    }
                                    
                                    try {
                                        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
                                        boolean success = firestore.deleteDocument(collection, document);
                                        
                                        if (success) {
                                            ctx.getSource().m_288197_(() -> 
                                                Component.m_237113_("Successfully deleted " + collection + "/" + document).m_130940_(ChatFormatting.GREEN), false);
                                        } else {
                                            ctx.getSource().m_81352_(Component.m_237113_("Failed to delete document"));
                                        }
                                    } catch (RuntimeException e) {
                                        if (e.getMessage().contains("401") || e.getMessage().contains("UNAUTHENTICATED")) {
                                            ctx.getSource().m_81352_(Component.m_237113_("Authentication failed. Firebase credentials may have expired. Please check server logs."));
                                        } else {
                                            ctx.getSource().m_81352_(Component.m_237113_("Error deleting document: " + e.getMessage()));
                                        }
                                    } catch (Exception e) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Error deleting document: " + e.getMessage()));
                                    }
                                    
                                    return 1;
                                })
            )
        );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> firebaseRefresh() {
        return Commands.m_82127_("fbrefresh")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .executes(ctx -> {
                    if (!ZalneTia.isFirebaseAvailable()) {
                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                        return 1;
                    }
                    
                    try {
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("Attempting to refresh Firebase authentication...").m_130940_(ChatFormatting.YELLOW), false);
                        
                        // Force reinitialize Firebase to get a fresh token
                        ZalneTia.reinitializeFirebase();
                        
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("Firebase authentication refreshed successfully!").m_130940_(ChatFormatting.GREEN), false);
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("Failed to refresh Firebase authentication: " + e.getMessage()));
                    }
                    
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> firebaseTest() {
        return Commands.m_82127_("fbtest")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .executes(ctx -> {
                    if (!ZalneTia.isFirebaseAvailable()) {
                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available! Check server logs for configuration issues."));
                        return 1;
                    }
                    
                    try {
                        FirestoreUtil firestore = (FirestoreUtil) ZalneTia.getFirestore();
                        
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("Testing Firebase connection...").m_130940_(ChatFormatting.YELLOW), false);
                        
                        // Try to read from a test collection
                        Optional<Map<String, Object>> result = firestore.readDocument("_test", "connection");
                        
                        if (result.isPresent()) {
                            Map<String, Object> data = result.get();
                            ctx.getSource().m_288197_(() -> 
                                Component.m_237113_("✓ Firebase connection successful! Test document found: " + data.toString()).m_130940_(ChatFormatting.GREEN), false);
                        } else {
                            ctx.getSource().m_288197_(() -> 
                                Component.m_237113_("✓ Firebase connection successful! (Test document not found, but connection is working)").m_130940_(ChatFormatting.GREEN), false);
                        }
                        
                        // Try to write to test collection
                        Map<String, Object> testData = new HashMap<>();
                        testData.put("timestamp", Instant.now().toString());
                        testData.put("test", true);
                        testData.put("message", "Connection test from server");
                        
                        boolean writeSuccess = firestore.writeDocument("_test", "connection", testData);
                        
                        if (writeSuccess) {
                            ctx.getSource().m_288197_(() -> 
                                Component.m_237113_("✓ Firebase write test successful!").m_130940_(ChatFormatting.GREEN), false);
                        } else {
                            ctx.getSource().m_288197_(() -> 
                                Component.m_237113_("✓ Firebase read successful, but write test failed (check permissions)").m_130940_(ChatFormatting.YELLOW), false);
                        }
                        
                    } catch (RuntimeException e) {
                        if (e.getMessage().contains("401") || e.getMessage().contains("UNAUTHENTICATED")) {
                            ctx.getSource().m_81352_(Component.m_237113_("✗ Firebase authentication failed! Access token may have expired. Try /fbrefresh").m_130940_(ChatFormatting.RED));
                        } else {
                            ctx.getSource().m_81352_(Component.m_237113_("✗ Firebase connection failed: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                        }
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("✗ Firebase test failed: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                    }
                    
                    return 1;
                });
    }
   
    private static Object parseValue(String value) {
        // Try integer first
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            // Not an integer
        }
        
        // Try double
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            // Not a double
        }
        
        // Try boolean
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        
        // Default to string
        return value;
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> refreshLeaderboardCommand() {
        return Commands.m_82127_("refreshleaderboard")
                .requires(source -> source.m_6761_(2) || source.m_81373_() == null)  // OP level 2+ or console
                .executes(ctx -> {
                    if (!ServerConfig.leaderboardHologramEnabled) {
                        ctx.getSource().m_81352_(Component.m_237113_("Leaderboard hologram is disabled in config!"));
                        return 1;
                    }
                    
                    if (!ZalneTia.isFirebaseAvailable()) {
                        ctx.getSource().m_81352_(Component.m_237113_("Firebase is not available!"));
                        return 1;
                    }
                    
                    try {
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("Refreshing leaderboard data from Firebase...").m_130940_(ChatFormatting.YELLOW), false);
                        
                        // Refresh leaderboard data
                        LeaderboardHologram.refreshLeaderboard();
                        
                        ctx.getSource().m_288197_(() -> 
                            Component.m_237113_("✓ Leaderboard refresh initiated! Check logs for details.").m_130940_(ChatFormatting.GREEN), false);
                        
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("✗ Failed to refresh leaderboard: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                        ZalneTia.LOGGER.error("Error refreshing leaderboard: " + e.getMessage(), e);
                    }
                    
                    return 1;
                });
    }
    
    // ===== Inventory Commands =====
    
    private static LiteralArgumentBuilder<CommandSourceStack> viewInventoryCommand() {
        return Commands.m_82127_("inventory")
                .executes(ctx -> {
                    try {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        PlayerInventoryFirestore.displayInventory(player);
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                    }
                    return 1;
                });
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> addInventoryItemCommand() {
        return Commands.m_82127_("addinventoryitem")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("itemId", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    try {
                                        ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                        String itemId = StringArgumentType.getString(ctx, "itemId");
                                        
                                        String playerUUID = player.m_20148_().toString();
                                        String username = player.m_7755_().getString();
                                        
                                        boolean success = PlayerInventoryFirestore.addItemToInventory(playerUUID, username, itemId);
                                        
                                        if (success) {
                                            ctx.getSource().m_288197_(() -> 
                                                Component.m_237113_("✓ Added item '" + itemId + "' to " + username + "'s inventory").m_130940_(ChatFormatting.GREEN), true);
                                            player.m_213846_(Component.m_237113_("Item added to your inventory: " + itemId).m_130940_(ChatFormatting.GREEN));
                                        } else {
                                            ctx.getSource().m_81352_(Component.m_237113_("✗ Failed to add item to inventory").m_130940_(ChatFormatting.RED));
                                        }
                                    } catch (Exception e) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                                    }
                                    return 1;
                                })
                        )
                );
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> removeInventoryItemCommand() {
        return Commands.m_82127_("removeinventoryitem")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("itemId", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    try {
                                        ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                        String itemId = StringArgumentType.getString(ctx, "itemId");
                                        
                                        String playerUUID = player.m_20148_().toString();
                                        String username = player.m_7755_().getString();
                                        
                                        boolean success = PlayerInventoryFirestore.removeItemFromInventory(playerUUID, username, itemId);
                                        
                                        if (success) {
                                            ctx.getSource().m_288197_(() -> 
                                                Component.m_237113_("✓ Removed item '" + itemId + "' from " + username + "'s inventory").m_130940_(ChatFormatting.GREEN), true);
                                            player.m_213846_(Component.m_237113_("Item removed from your inventory: " + itemId).m_130940_(ChatFormatting.YELLOW));
                                        } else {
                                            ctx.getSource().m_81352_(Component.m_237113_("✗ Failed to remove item or item not found in inventory").m_130940_(ChatFormatting.RED));
                                        }
                                    } catch (Exception e) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                                    }
                                    return 1;
                                })
                        )
                );
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> clearInventoryCommand() {
        return Commands.m_82127_("clearinventory")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            try {
                                ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                
                                String playerUUID = player.m_20148_().toString();
                                String username = player.m_7755_().getString();
                                
                                boolean success = PlayerInventoryFirestore.clearInventory(playerUUID, username);
                                
                                if (success) {
                                    ctx.getSource().m_288197_(() -> 
                                        Component.m_237113_("✓ Cleared inventory for " + username).m_130940_(ChatFormatting.GREEN), true);
                                    player.m_213846_(Component.m_237113_("Your inventory has been cleared").m_130940_(ChatFormatting.YELLOW));
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("✗ Failed to clear inventory").m_130940_(ChatFormatting.RED));
                                }
                            } catch (Exception e) {
                                ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                            }
                            return 1;
                        })
                );
    }
    
    // ===== Gun Skins Commands =====
    
    private static LiteralArgumentBuilder<CommandSourceStack> viewGunSkinsCommand() {
        return Commands.m_82127_("gunskins")
                .executes(ctx -> {
                    try {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        PlayerGunSkinsConfig.displayGunSkins(player);
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                    }
                    return 1;
                });
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> setGunSkinCommand() {
        return Commands.m_82127_("setgunskin")
                .then(Commands.m_82129_("gunId", StringArgumentType.word())
                        // Show available skins when no skinId provided
                        .executes(ctx -> {
                            try {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                String gunId = StringArgumentType.getString(ctx, "gunId");
                                String playerUUID = player.m_20148_().toString();
                                
                                // Get owned skins for this gun
                                List<String> availableSkins = PlayerGunSkinsConfig.getAvailableSkinsForGun(playerUUID, gunId);
                                String currentSkin = PlayerGunSkinsConfig.getGunSkin(playerUUID, gunId);
                                
                                player.m_213846_(Component.m_237113_("Available skins for " + gunId + ":").m_130940_(ChatFormatting.GOLD));
                                
                                // Show default
                                player.m_213846_(Component.m_237113_("  - default" + (currentSkin == null ? " [EQUIPPED]" : ""))
                                    .m_130940_(currentSkin == null ? ChatFormatting.GREEN : ChatFormatting.GRAY));
                                
                                // Show owned skins
                                if (availableSkins.isEmpty()) {
                                    player.m_213846_(Component.m_237113_("  (No custom skins owned)").m_130940_(ChatFormatting.YELLOW));
                                } else {
                                    for (String skin : availableSkins) {
                                        boolean isEquipped = skin.equals(currentSkin);
                                        player.m_213846_(Component.m_237113_("  - " + skin + (isEquipped ? " [EQUIPPED]" : ""))
                                            .m_130940_(isEquipped ? ChatFormatting.GREEN : ChatFormatting.GRAY));
                                    }
                                }
                                
                                player.m_213846_(Component.m_237113_("Use: /setgunskin " + gunId + " <skinId>").m_130940_(ChatFormatting.AQUA));
                                
                            } catch (Exception e) {
                                ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                            }
                            return 1;
                        })
                        .then(Commands.m_82129_("skinId", StringArgumentType.word())
                                .executes(ctx -> {
                                    try {
                                        ServerPlayer player = ctx.getSource().m_81375_();
                                        String gunId = StringArgumentType.getString(ctx, "gunId");
                                        String skinId = StringArgumentType.getString(ctx, "skinId");
                                        
                                        String playerUUID = player.m_20148_().toString();
                                        
                                        // Validate ownership and equip
                                        boolean success = PlayerGunSkinsConfig.setGunSkinWithValidation(playerUUID, gunId, skinId);
                                        
                                        if (success) {
                                            // Process entire inventory to update all guns immediately
                                            GunSkinSwapper.processInventory(player);
                                            
                                            if ("default".equalsIgnoreCase(skinId)) {
                                                player.m_213846_(Component.m_237113_("✓ Gun skin reset to default: " + gunId).m_130940_(ChatFormatting.GREEN));
                                            } else {
                                                player.m_213846_(Component.m_237113_("✓ Gun skin equipped: " + gunId + " → " + skinId).m_130940_(ChatFormatting.GREEN));
                                            }
                                            player.m_213846_(Component.m_237113_("All guns in inventory have been updated!").m_130940_(ChatFormatting.GRAY));
                                        } else {
                                            player.m_213846_(Component.m_237113_("✗ You don't own this skin! Use /setgunskin " + gunId + " to see available skins.").m_130940_(ChatFormatting.RED));
                                        }
                                    } catch (Exception e) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                                    }
                                    return 1;
                                })
                        )
                );
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> removeGunSkinCommand() {
        return Commands.m_82127_("removegunskin")
                .then(Commands.m_82129_("gunId", StringArgumentType.word())
                        .executes(ctx -> {
                            try {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                String gunId = StringArgumentType.getString(ctx, "gunId");
                                
                                // Remove skin configuration
                                PlayerGunSkinsConfig.removeGunSkin(player, gunId);
                                
                                // Process entire inventory to update all guns immediately
                                GunSkinSwapper.processInventory(player);
                                player.m_213846_(Component.m_237113_("All guns in inventory have been updated!").m_130940_(ChatFormatting.GRAY));
                                
                            } catch (Exception e) {
                                ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                            }
                            return 1;
                        })
                );
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> clearGunSkinsCommand() {
        return Commands.m_82127_("cleargunskins")
                .executes(ctx -> {
                    try {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        String playerUUID = player.m_20148_().toString();
                        
                        boolean success = PlayerGunSkinsConfig.clearAllGunSkins(playerUUID);
                        
                        if (success) {
                            player.m_213846_(Component.m_237113_("All gun skins cleared (reset to defaults)").m_130940_(ChatFormatting.GREEN));
                        } else {
                            player.m_213846_(Component.m_237113_("Failed to clear gun skins").m_130940_(ChatFormatting.RED));
                        }
                    } catch (Exception e) {
                        ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                    }
                    return 1;
                })
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(source -> source.m_6761_(2))  // OP level 2+
                        .executes(ctx -> {
                            try {
                                ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                String playerUUID = player.m_20148_().toString();
                                String username = player.m_7755_().getString();
                                
                                boolean success = PlayerGunSkinsConfig.clearAllGunSkins(playerUUID);
                                
                                if (success) {
                                    ctx.getSource().m_288197_(() -> 
                                        Component.m_237113_("✓ Cleared all gun skins for " + username).m_130940_(ChatFormatting.GREEN), true);
                                    player.m_213846_(Component.m_237113_("All your gun skins have been cleared").m_130940_(ChatFormatting.YELLOW));
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("✗ Failed to clear gun skins").m_130940_(ChatFormatting.RED));
                                }
                            } catch (Exception e) {
                                ctx.getSource().m_81352_(Component.m_237113_("Error: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                            }
                            return 1;
                        })
                );
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> logModsCommand() {
        return Commands.m_82127_("logmods_rzg")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    
                    src.m_288197_(() -> Component.m_237113_("═══════════════════════════════════")
                        .m_130940_(ChatFormatting.AQUA), false);
                    src.m_288197_(() -> Component.m_237113_("Server Mod List (for whitelisted_mods config)")
                        .m_130940_(ChatFormatting.GREEN), false);
                    src.m_288197_(() -> Component.m_237113_("═══════════════════════════════════")
                        .m_130940_(ChatFormatting.AQUA), false);
                    
                    // Get loaded mod info using Forge's ModList
                    ModList modList = ModList.get();
                    if (modList != null && !modList.getMods().isEmpty()) {
                        
                        StringBuilder jsonBuilder = new StringBuilder();
                        jsonBuilder.append("{\n");
                        jsonBuilder.append("  \"whitelisted_mods\": {\n");
                        
                        int count = 0;
                        int total = modList.getMods().size();
                        
                        for (IModInfo modInfo : modList.getMods()) {
                            String modId = modInfo.getModId();
                            String version = modInfo.getVersion().toString();
                            
                            // Skip minecraft and forge
                            if (modId.equals("minecraft") || modId.equals("forge")) {
                                continue;
                            }
                            
                            count++;
                            
                            jsonBuilder.append("    \"").append(modId).append("\": \"").append(version).append("\"");
                            if (count < total - 2) { // -2 to account for skipped mods
                                jsonBuilder.append(",");
                            }
                            jsonBuilder.append("\n");
                        }
                        
                        jsonBuilder.append("  }\n");
                        jsonBuilder.append("}");
                        
                        // Log to console
                        String json = jsonBuilder.toString();
                        ZalneTia.LOGGER.info("\n" + json);
                        
                        // Send to command source
                        src.m_288197_(() -> Component.m_237113_("Copy the following into your config:")
                            .m_130940_(ChatFormatting.YELLOW), false);
                        src.m_288197_(() -> Component.m_237113_(json)
                            .m_130940_(ChatFormatting.GRAY), false);
                        src.m_288197_(() -> Component.m_237113_("═══════════════════════════════════")
                            .m_130940_(ChatFormatting.AQUA), false);
                        src.m_288197_(() -> Component.m_237113_("✓ Mod list logged to console and displayed above")
                            .m_130940_(ChatFormatting.GREEN), false);
                    } else {
                        src.m_81352_(Component.m_237113_("No mods found!"));
                    }
                    
                    return 1;
                });
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> loadShopCommand() {
        return Commands.m_82127_("loadshop_rzg")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    
                    src.m_288197_(() -> Component.m_237113_("[ShopImages] Clearing image cache...").m_130940_(ChatFormatting.YELLOW), false);
                    
                    // Clear entire cache
                    com.zalnetia.shop.ImageDownloadService.clearCache();
                    
                    src.m_288197_(() -> Component.m_237113_("[ShopImages] Cache cleared. Re-downloading images...").m_130940_(ChatFormatting.YELLOW), false);
                    
                    // Re-download all images from config
                    List<com.zalnetia.shop.ImageDownloadService.ShopItemBase> allItems = new ArrayList<>();
                    allItems.addAll(ServerConfig.gunSkinShopItems);
                    allItems.addAll(ServerConfig.merchandiseShopItems);
                    
                    com.zalnetia.shop.ImageDownloadService.preloadImages(allItems);
                    
                    int cacheSize = com.zalnetia.shop.ImageDownloadService.getCacheSize();
                    src.m_288197_(() -> Component.m_237113_("[ShopImages] Image refresh complete! " + cacheSize + " images cached.").m_130940_(ChatFormatting.GREEN), true);
                    
                    return 1;
                });
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> shopCommand() {
        return Commands.m_82127_("shop")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    ServerPlayer player = (ServerPlayer) ctx.getSource().m_81373_();
                    
                    // Send packet to client to open shop
                    com.zalnetia.network.NetworkHandler.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                        new com.zalnetia.network.OpenShopPacket()
                    );
                    
                    return 1;
                });
    }
    
    private static LiteralArgumentBuilder<CommandSourceStack> downloadConfigCommand() {
        return Commands.m_82127_("downloadconfig_rzg")
                .requires(source -> source.m_6761_(2))  // OP level 2+
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    
                    src.m_288197_(() -> Component.m_237113_("[ZalneTia] Downloading config from Firebase Storage...").m_130940_(ChatFormatting.YELLOW), false);
                    
                    // Run in background thread to avoid blocking
                    new Thread(() -> {
                        try {
                            // Firebase Storage URL for config.json
                            String url = System.getProperty("zalnetia.api.base", "https://firebasestorage.googleapis.com") + "/v0/b/your-project-id.firebasestorage.app/o/config.json?alt=media";
                            
                            java.net.URL storageUrl = new java.net.URL(url);
                            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) storageUrl.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            
                            int responseCode = connection.getResponseCode();
                            
                            if (responseCode == 200) {
                                // Read downloaded config
                                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream()));
                                StringBuilder response = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    response.append(line).append("\n");
                                }
                                reader.close();
                                
                                // Parse and save config
                                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
                                com.google.gson.JsonObject downloadedConfig = gson.fromJson(response.toString(), com.google.gson.JsonObject.class);
                                
                                // Save to redzone_config.json
                                java.nio.file.Path configPath = java.nio.file.Paths.get("config/redzone_config.json");
                                java.nio.file.Files.createDirectories(configPath.getParent());
                                
                                // Build new config from the downloaded sections
                                com.google.gson.JsonObject newConfig = new com.google.gson.JsonObject();
                                
                                // Add gun_skins from download if present
                                if (downloadedConfig.has("gun_skins")) {
                                    newConfig.add("gun_skins", downloadedConfig.get("gun_skins"));
                                }
                                
                                // Add merchandise from download if present
                                if (downloadedConfig.has("merchandise")) {
                                    newConfig.add("merchandise", downloadedConfig.get("merchandise"));
                                }
                                
                                // Add whitelisted_mods from download if present
                                if (downloadedConfig.has("whitelisted_mods")) {
                                    newConfig.add("whitelisted_mods", downloadedConfig.get("whitelisted_mods"));
                                }
                                
                                // Write to file
                                java.nio.file.Files.writeString(configPath, gson.toJson(newConfig));
                                
                                src.m_288197_(() -> Component.m_237113_("[ZalneTia] Config downloaded successfully! Reloading...").m_130940_(ChatFormatting.GREEN), false);
                                
                                // Reload config
                                ServerConfig.load();
                                
                                // Refresh gun skins
                                GunSkinSwapper.rebuildMappings();
                                
                                src.m_288197_(() -> Component.m_237113_("[ZalneTia] Config reloaded! Gun skins, merchandise, and whitelisted mods updated.").m_130940_(ChatFormatting.GREEN), true);
                                
                            } else {
                                src.m_288197_(() -> Component.m_237113_("[ZalneTia] Failed to download config. HTTP " + responseCode).m_130940_(ChatFormatting.RED), false);
                            }
                            
                        } catch (Exception e) {
                            ZalneTia.LOGGER.error("Failed to download config from Firebase Storage", e);
                            src.m_288197_(() -> Component.m_237113_("[ZalneTia] Error: " + e.getMessage()).m_130940_(ChatFormatting.RED), false);
                        }
                    }).start();
                    
                    return 1;
                });
    }
}
