// The start: an example host that stands in for Forge and the game. It constructs the mod,
// registers its @Mod.EventBusSubscriber classes, posts the start events and then runs one line at
// a time on the server thread: a host action (join, leave, op, as, give, hold, kill, respawn,
// toss, pickup, expire, inv, entities, stop; on a client also use, inventory, click, scroll, key,
// screenshot) or else a command run as the console. Usage: ExampleHost [--dedicated] < lines
package standin;

import com.mojang.authlib.GameProfile;
import com.zalnetia.ZalneTia;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class ExampleHost {
    static {
        // CompletableFuture.runAsync uses the common pool, which the host waits on, only when its
        // parallelism is at least 2; below that it starts a new thread per task.
        if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", String.valueOf(Math.max(2, Runtime.getRuntime().availableProcessors() - 1)));
        }
    }

    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final Map<String, ServerPlayer> playerData = new HashMap<>();
    private volatile boolean running = true;

    public ExampleHost(boolean dedicated) throws Exception {
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        server = new MinecraftServer(dedicated);
        minecraft = dedicated ? null : new Minecraft();
        ForgeRegistries.ITEMS.register(new ResourceLocation("tacz", "modern_kinetic_gun"), new Item(new Item.Properties()));
        Thread thread = new Thread(this::runServerThread, "Server thread");
        thread.setDaemon(true);
        thread.start();

        new ZalneTia();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Path classes = Path.of(ZalneTia.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes.resolve("com/zalnetia"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Mod.EventBusSubscriber subscriber = Class.forName(name, false, ZalneTia.class.getClassLoader()).getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                    (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(Class.forName(name));
                }
            }
        }
        runOnServerThread(() -> {
            modBus.post(new FMLCommonSetupEvent());
            // Only this tab is built; Forge posts the event once for each creative tab.
            BuildCreativeModeTabContentsEvent tab = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256968_);
            modBus.post(tab);
            System.out.println("[creative " + CreativeModeTabs.f_256968_ + "] " + tab.getEntries().stream().map(i -> ForgeRegistries.ITEMS.getKey(i).toString()).toList());
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            System.out.println("[host] " + (dedicated ? "dedicated server" : "integrated client") + " started");
        });
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(Arrays.asList(args).contains("--dedicated"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.running && (line = in.readLine()) != null) {
            if (!line.isBlank()) host.run(line);
        }
        if (host.running) host.run("stop");
    }

    /**
     * Runs one line on the server thread and waits until it and all the work it caused are done.
     */
    public void run(String line) {
        System.out.println("> " + line);
        runOnServerThread(() -> handle(line.trim()));
    }

    private void runOnServerThread(Runnable task) {
        server.execute(task);
        try {
            while (true) {
                boolean[] idle = new boolean[1];
                CountDownLatch latch = new CountDownLatch(1);
                server.execute(() -> {
                    idle[0] = server.getTasks().isEmpty();
                    latch.countDown();
                });
                latch.await();
                if (idle[0] && ForkJoinPool.commonPool().isQuiescent()) return;
                ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runServerThread() {
        while (true) {
            try {
                server.getTasks().take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                System.out.println("[host] error: " + t);
                t.printStackTrace();
            }
        }
    }

    private void handle(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "leave" -> server.removePlayer(player(w[1]));
            case "op" -> server.m_6846_().op(w[1]);
            case "as" -> server.runCommand(new CommandSourceStack(player(w[1])), line.split("\\s+", 3)[2]);
            case "give" -> give(player(w[1]), w);
            case "hold" -> {
                ServerPlayer player = player(w[1]);
                player.m_150109_().selected = Integer.parseInt(w[2]);
                MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(player, EquipmentSlot.MAINHAND, player.m_21205_()));
            }
            case "kill" -> {
                ServerPlayer player = player(w[1]);
                ServerPlayer killer = w.length > 2 ? player(w[2]) : null;
                // The player is marked dead before the event is posted, so canceling
                // LivingDeathEvent does not prevent the death as it does in Forge.
                player.setDead(true);
                MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, new DamageSource(killer != null ? "player" : "generic", killer)));
            }
            case "respawn" -> {
                ServerPlayer player = player(w[1]);
                player.setDead(false);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
            }
            case "toss" -> {
                ServerPlayer player = player(w[1]);
                ItemStack stack = player.m_150109_().f_35974_.set(Integer.parseInt(w[2]), ItemStack.f_41583_);
                ItemEntity entity = player.m_36176_(stack, true);
                // The entity is already dropped and a cancel is ignored, whereas in Forge a
                // canceled ItemTossEvent keeps the item out of the world.
                if (entity != null) MinecraftForge.EVENT_BUS.post(new ItemTossEvent(entity, player));
            }
            case "pickup" -> {
                ServerPlayer player = player(w[1]);
                for (ItemEntity entity : itemEntities()) {
                    MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, entity));
                    // The event's cancel is ignored; in Forge a canceled pickup event leaves the
                    // item on the ground.
                    if (entity.m_32055_().m_41619_() || player.m_36356_(entity.m_32055_())) entity.m_146870_();
                }
            }
            case "expire" -> {
                for (ItemEntity entity : itemEntities()) {
                    MinecraftForge.EVENT_BUS.post(new ItemExpireEvent(entity));
                    // Removed even if the event is canceled; Forge then keeps the item and extends
                    // its lifespan.
                    entity.m_146870_();
                }
            }
            case "inv" -> {
                Inventory inventory = player(w[1]).m_150109_();
                for (int i = 0; i < inventory.f_35974_.size(); i++) {
                    if (!inventory.f_35974_.get(i).m_41619_()) {
                        System.out.println("[inv " + w[1] + "] slot " + i + (i == inventory.selected ? " (held)" : "") + ": " + inventory.f_35974_.get(i));
                    }
                }
            }
            case "entities" -> server.m_129783_().getEntities().forEach(e -> System.out.println("[entity] " + e));
            case "stop" -> {
                // Players are not logged out and no ServerStoppedEvent follows, unlike a stopping
                // server.
                MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
                running = false;
            }
            case "use", "inventory", "click", "scroll", "key", "screenshot" -> client(w);
            default -> server.runCommand(new CommandSourceStack(server), line);
        }
    }

    private void join(String name) {
        ServerPlayer player = playerData.computeIfAbsent(name.toLowerCase(), n -> new ServerPlayer(server.m_129783_(),
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name)));
        server.m_6846_().m_11314_().add(player);
        if (minecraft != null && minecraft.f_91074_ == null) {
            minecraft.f_91073_ = new ClientLevel();
            minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, player);
        }
        System.out.println("[host] " + name + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) throw new IllegalArgumentException("No online player " + name);
        return player;
    }

    private List<ItemEntity> itemEntities() {
        List<ItemEntity> items = new ArrayList<>();
        for (Entity entity : server.m_129783_().getEntities()) {
            if (entity instanceof ItemEntity item) items.add(item);
        }
        return items;
    }

    /**
     * give NAME namespace:item [count] [key=value ...]: integers and true/false are stored typed.
     */
    private void give(ServerPlayer player, String[] w) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(w[2]));
        if (item == null) throw new IllegalArgumentException("Unknown item " + w[2]);
        int next = 3;
        int count = w.length > 3 && w[3].matches("\\d+") ? Integer.parseInt(w[next++]) : 1;
        ItemStack stack = new ItemStack(item, count);
        for (int i = next; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            CompoundTag tag = stack.m_41784_();
            if (kv[1].matches("-?\\d+")) tag.m_128405_(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].equals("true") || kv[1].equals("false")) tag.m_128379_(kv[0], Boolean.parseBoolean(kv[1]));
            else tag.m_128359_(kv[0], kv[1]);
        }
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);
    }

    private void client(String[] w) {
        if (minecraft == null || minecraft.f_91074_ == null) throw new IllegalStateException(w[0] + " needs a client with a joined player");
        LocalPlayer player = minecraft.f_91074_;
        Screen screen = minecraft.f_91080_;
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        switch (w[0]) {
            case "use" -> {
                player.m_150109_().selected = Integer.parseInt(w[1]);
                ItemStack stack = player.m_21205_();
                // Only the client-side use runs; in the game the server also calls use for the
                // same click.
                if (!stack.m_41619_()) stack.m_41720_().m_7203_(minecraft.f_91073_, player, InteractionHand.MAIN_HAND);
            }
            case "inventory" -> minecraft.m_91152_(new InventoryScreen(player));
            // Only mouseClicked is called; the game follows it with mouseReleased when the button
            // goes up.
            case "click" -> System.out.println("[host] click handled: " + (screen != null && screen.m_6375_(
                    Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0)));
            case "scroll" -> System.out.println("[host] scroll handled: " + (screen != null && screen.m_6050_(width / 2.0, height / 2.0, Double.parseDouble(w[1]))));
            case "key" -> System.out.println("[host] key handled: " + (screen != null && screen.m_7933_(Integer.parseInt(w[1]), 0, 0)));
            case "screenshot" -> {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                GuiGraphics graphics = new GuiGraphics(minecraft, image);
                // The world is not rendered: the frame starts as one flat color before the HUD
                // event and the screen draw on it.
                graphics.m_280509_(0, 0, width, height, 0xFF5B7D3A);
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
                if (screen != null) screen.m_88315_(graphics, -1, -1, 0f);
                try {
                    ImageIO.write(image, "png", new File(w[1]));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                System.out.println("[host] screenshot " + w[1] + " (" + (screen == null ? "no screen" : screen.getClass().getSimpleName()) + ")");
            }
            default -> throw new IllegalArgumentException(w[0]);
        }
    }
}
