// Stand-in for Forge's SimpleChannel as a loopback: each send encodes with the registered encoder,
// decodes with the decoder and queues the handler on the game thread. Every packet is printed as
// "[packet -> NAME] ..." (to a client) or "[packet <- NAME] ..." (to the server); a client-bound
// packet reaches its handler only when this JVM is the client and the target is its local player.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // The id is ignored and messages are keyed by class, while Forge writes the id to the
        // buffer as a discriminator.
        messages.put(type, new Message<>(encoder, decoder, handler));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer player = target.player();
        Delivery<M> delivery = loop(message);
        System.out.println("[packet -> " + player.m_36316_().getName() + "] " + describe(delivery.copy));
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            // The handler runs as a server-thread task and only for the local player, not on a
            // network thread as in Forge.
            player.level().m_7654_().execute(() -> delivery.handle(null));
        }
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = Minecraft.m_91087_().f_91074_.getServerPlayer();
        Delivery<M> delivery = loop(message);
        System.out.println("[packet <- " + sender.m_36316_().getName() + "] " + describe(delivery.copy));
        // Forge calls a server-bound handler on the network thread; here it is queued on the
        // server thread.
        sender.level().m_7654_().execute(() -> delivery.handle(sender));
    }

    private record Delivery<M>(Message<M> message, M copy) {
        void handle(ServerPlayer sender) {
            NetworkEvent.Context context = new NetworkEvent.Context(sender);
            message.handler.accept(copy, () -> context);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> Delivery<M> loop(M message) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        registered.encoder.accept(message, buf);
        return new Delivery<>(registered, registered.decoder.apply(buf));
    }

    private static String describe(Object message) {
        StringBuilder sb = new StringBuilder(message.getClass().getSimpleName()).append('{');
        String separator = "";
        for (Field field : message.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(message);
                String text = value instanceof byte[] b ? b.length + " bytes"
                        : value instanceof Collection<?> c ? c.size() + " entries"
                        : value instanceof Map<?, ?> m ? m.size() + " entries" : String.valueOf(value);
                sb.append(separator).append(field.getName()).append('=').append(text);
                separator = ", ";
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.append('}').toString();
    }
}
