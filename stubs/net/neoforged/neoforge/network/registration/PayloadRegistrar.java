// Stand-in for NeoForge, the host: puts each payload in the stand-in network's table, and
// carries a payload to the receiving side by writing it with its codec and reading it back.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    /** The stand-in network's table, one for each receiving side: payload id to codec and handler. */
    public static final Map<Identifier, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    public static final Map<Identifier, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();

    public <T extends CustomPacketPayload> void playToServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        // A second registration of the same id replaces the first here, while NeoForge refuses a
        // duplicate.
        TO_SERVER.put(type.id(), new Entry<>(codec, handler));
    }

    public <T extends CustomPacketPayload> void playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Entry<>(codec, handler));
    }

    public <T extends CustomPacketPayload> void playBidirectional(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler) {
        playToServer(type, codec, serverHandler);
        playToClient(type, codec, clientHandler);
    }

    /** Delivers the payload through the side's table to its receiving player; refuses an unregistered one. */
    public static void deliver(Map<Identifier, Entry<?>> side, CustomPacketPayload payload, Player receiver) {
        Entry<?> entry = side.get(payload.type().id());
        if (entry == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        }
        entry.deliver(payload, receiver);
    }

    public record Entry<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {

        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, Player receiver) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, (T) payload);
            // Bytes left over after decoding are not checked here, while Minecraft rejects a
            // packet that is not fully read.
            handler.handle(codec.decode(buf), () -> receiver);
        }
    }
}
