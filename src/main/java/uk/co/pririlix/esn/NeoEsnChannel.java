/*
 * Implements one mod's channel by queueing each packet type until RegisterPayloadHandlersEvent,
 * then registering all of them with a NeoForge registrar under the channel's protocol version.
 * Each packet object travels inside an EsnEnvelope that carries its payload type, and that type's
 * StreamCodec calls the packet's own encoder and decoder. Sending finds the packet's Binding by
 * its runtime class and wraps it. On receipt, the Binding moves the user handler onto the main
 * thread through enqueueWork. Every register call must come before the flush, because later calls
 * throw.
 */
package uk.co.pririlix.esn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class NeoEsnChannel implements EsnChannel {

    private final String ownerModId;
    private final String protocolVersion;

    /**
     * Registrations are held here in call order until flush hands them to the registrar.
     */
    private final List<PendingRegistration<?>> pending = new ArrayList<>();
    /**
     * Used only on the send path, to map a packet object's class to its payload type and codec
     * functions.
     */
    private final Map<Class<?>, Binding<?>> byClass = new ConcurrentHashMap<>();
    /**
     * Set by the first flush; afterwards flush does nothing and register throws.
     */
    private boolean flushed;

    NeoEsnChannel(String ownerModId, String protocolVersion) {
        this.ownerModId = ownerModId;
        this.protocolVersion = protocolVersion;
    }

    void init() {
        // All packet registration is deferred until RegisterPayloadHandlersEvent.
    }

    void flush(RegisterPayloadHandlersEvent event) {
        // A repeated event delivery is ignored, so each payload type reaches a registrar only
        // once.
        if (flushed) return;
        // One registrar for the whole channel means every queued packet type shares this protocol
        // version.
        var registrar = event.registrar(protocolVersion);
        for (PendingRegistration<?> registration : pending) {
            registration.apply(registrar);
        }
        flushed = true;
        EsnMod.LOGGER.debug("[ESN] Flushed {} packet type(s) for {}", pending.size(), ownerModId);
    }

    @Override
    public String ownerModId() {
        return ownerModId;
    }

    @Override
    public String protocolVersion() {
        return protocolVersion;
    }

    @Override
    public <T> void register(
            String path,
            Class<T> packetClass,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<EsnClientContext>> clientHandler,
            BiConsumer<T, Supplier<EsnServerContext>> serverHandler) {
        // Anything queued after the flush would never reach a registrar, so late registration is
        // refused rather than silently lost.
        if (flushed) {
            throw new IllegalStateException(
                    "Cannot register ESN packet after RegisterPayloadHandlersEvent: "
                            + ownerModId + "/" + path);
        }
        if (clientHandler == null && serverHandler == null) {
            throw new IllegalArgumentException("At least one of clientHandler/serverHandler required");
        }
        // The mod id and path are lower-cased and spaces become underscores, so path "Change
        // Block" under mod id "MyMod" yields mymod:change_block.
        Identifier id = EsnChannels.packetId(ownerModId, path);
        CustomPacketPayload.Type<EsnEnvelope> payloadType = new CustomPacketPayload.Type<>(id);

        Binding<T> binding = new Binding<>(packetClass, payloadType, encoder, decoder, clientHandler, serverHandler);
        // Keyed by exact class; registering the same class again replaces its send-side binding,
        // while both entries stay queued in pending.
        byClass.put(packetClass, binding);
        pending.add(new PendingRegistration<>(binding));
        EsnMod.LOGGER.debug("[ESN] {}.{} queued as payload {}", ownerModId, path, id);
    }

    @Override
    public void sendToServer(Object packet) {
        ClientPacketDistributor.sendToServer(envelope(packet));
    }

    @Override
    public void sendTo(ServerPlayer player, Object packet) {
        PacketDistributor.sendToPlayer(player, envelope(packet));
    }

    @Override
    public void sendTo(Collection<ServerPlayer> players, Object packet) {
        // The envelope is built once and reused for each recipient, and null entries in the
        // collection are skipped.
        EsnEnvelope envelope = envelope(packet);
        for (ServerPlayer player : players) {
            if (player != null) {
                PacketDistributor.sendToPlayer(player, envelope);
            }
        }
    }

    private EsnEnvelope envelope(Object packet) {
        if (packet == null) {
            throw new IllegalArgumentException("Packet type not registered on ESN channel " + ownerModId + ": null");
        }
        // The lookup uses the exact runtime class, so an instance of a subclass of a registered
        // packet class is not found and throws.
        Binding<?> binding = byClass.get(packet.getClass());
        if (binding == null) {
            throw new IllegalArgumentException(
                    "Packet type not registered on ESN channel " + ownerModId
                            + ": " + packet.getClass().getName());
        }
        // The raw cast lets an Object be passed to a Binding whose type parameter is unknown here.
        return ((Binding) binding).toEnvelope(packet);
    }

    private record PendingRegistration<T>(Binding<T> binding) {
        /**
         * The codec writes an envelope by casting its packet back to T for the encoder, and reads
         * by decoding a T and wrapping it in a new envelope of this binding's type.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void apply(PayloadRegistrar registrar) {
            // Generic envelope StreamCodec: delegates to the per-packet encoder/decoder.
            StreamCodec<RegistryFriendlyByteBuf, EsnEnvelope> codec = StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, EsnEnvelope env) ->
                            binding.encoder.accept(binding.cast(env.packet()), buf),
                    buf -> binding.toEnvelope(binding.decoder.apply(buf)));

            // register guarantees at least one handler, so the final else always has a client
            // handler; a packet with only serverHandler is registered as client-to-server only.
            if (binding.clientHandler != null && binding.serverHandler != null) {
                registrar.playBidirectional(
                        binding.payloadType,
                        codec,
                        binding::handleServer,
                        binding::handleClient);
            } else if (binding.serverHandler != null) {
                registrar.playToServer(binding.payloadType, codec, binding::handleServer);
            } else {
                registrar.playToClient(binding.payloadType, codec, binding::handleClient);
            }
        }
    }

    /**
     * Binds one packet class to its payload type, codec functions and handlers; each registered
     * class has its own instance.
     */
    private record Binding<T>(
            Class<T> packetClass,
            CustomPacketPayload.Type<EsnEnvelope> payloadType,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<EsnClientContext>> clientHandler,
            BiConsumer<T, Supplier<EsnServerContext>> serverHandler) {

        EsnEnvelope toEnvelope(T packet) {
            return new EsnEnvelope(payloadType, packet);
        }

        @SuppressWarnings("unchecked")
        T cast(Object packet) {
            return (T) packet;
        }

        void handleServer(EsnEnvelope envelope, IPayloadContext ctx) {
            T packet = cast(envelope.packet());
            // The packet is cast on the receiving thread, but the handler runs later in the
            // enqueued work on the main thread.
            ctx.enqueueWork(() -> {
                if (serverHandler == null) return;
                Player player = ctx.player();
                // If the sender is not a ServerPlayer, the packet is dropped without calling the
                // handler.
                if (!(player instanceof ServerPlayer sp)) return;
                // The supplier makes a new EsnServerContext each time it is called, bound to the
                // sending player.
                serverHandler.accept(packet, () -> new EsnServerContext(sp));
            });
        }

        void handleClient(EsnEnvelope envelope, IPayloadContext ctx) {
            T packet = cast(envelope.packet());
            ctx.enqueueWork(() -> {
                if (clientHandler == null) return;
                // Each call of the supplier builds a new context around the current Minecraft
                // instance.
                clientHandler.accept(packet, () -> new EsnClientContext(Minecraft.getInstance()));
            });
        }
    }

    /**
     * Payload carrying a registered packet together with its payload type. The
     * StreamCodec built in {@link PendingRegistration} writes and reads it with the
     * packet's own encoder and decoder.
     */
    private record EsnEnvelope(CustomPacketPayload.Type<EsnEnvelope> payloadType, Object packet)
            implements CustomPacketPayload {
        /**
         * Returning the stored type makes NeoForge pick the codec and handlers registered for this
         * packet's id.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return payloadType;
        }
    }
}
