package uk.co.pririlix.esn;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/**
 * ESN: the Forge implementation of {@link EsnChannel}. One {@link SimpleChannel} per providing
 * library MOD, with a numeric message id handed out per packet class in registration order.
 *
 * <p><b>Version negotiation:</b> the channel's accepted network protocol version is derived from the
 * provider's own protocol version string, and both sides require exactly that version to be present.
 * Forge refuses to connect a client whose protocol version the server doesn't accept, during the
 * network handshake. So a provider can bump its version whenever its packet layout changes and
 * old/new pairs disconnect cleanly instead of corrupting packets mid-play.
 */
final class ForgeEsnChannel implements EsnChannel {

    private final String ownerModId;
    private final String protocolVersion;
    private final int protocolId;
    private final AtomicInteger nextId = new AtomicInteger(0);
    private final Map<Class<?>, Integer> classToId = new ConcurrentHashMap<>();

    private SimpleChannel channel;

    ForgeEsnChannel(String ownerModId, String protocolVersion) {
        this.ownerModId = ownerModId;
        this.protocolVersion = protocolVersion;
        this.protocolId = protocolId(protocolVersion);
    }

    /** Builds the channel; must run before any packet is registered on it. */
    void init() {
        ResourceLocation name = EsnChannels.channelId(ownerModId);
        int accepted = protocolId;
        // Until this runs, channel is null and register or any send call will fail.
        this.channel = ChannelBuilder.named(name)
                .networkProtocolVersion(accepted)
                // Require this exact protocol version on both directions - see class doc.
                .clientAcceptedVersions((status, version) -> status == Channel.VersionTest.Status.PRESENT && version == accepted)
                .serverAcceptedVersions((status, version) -> status == Channel.VersionTest.Status.PRESENT && version == accepted)
                .simpleChannel();
    }

    /**
     * Maps a version string to a non-negative id, so equal strings always give equal ids. Null or
     * empty gives 0.
     */
    private static int protocolId(String protocolVersion) {
        // A non-negative int from the string; same string => same id.
        if (protocolVersion == null || protocolVersion.isEmpty()) return 0;
        // Clearing the sign bit keeps the id non-negative, e.g. "1" hashes to 49 and stays 49,
        // while a hash of -5 becomes 2147483643.
        return protocolVersion.hashCode() & 0x7FFF_FFFF;
    }

    @Override public String ownerModId() { return ownerModId; }
    @Override public String protocolVersion() { return protocolVersion; }

    @Override
    public <T> void register(String path, Class<T> type,
                             BiConsumer<T, FriendlyByteBuf> encoder,
                             Function<FriendlyByteBuf, T> decoder,
                             BiConsumer<T, Supplier<EsnClientContext>> clientHandler,
                             BiConsumer<T, Supplier<EsnServerContext>> serverHandler) {
        // Ids follow call order, so both sides must register the same packet classes in the same
        // order or the ids will not match.
        int id = nextId.getAndIncrement();
        classToId.put(type, id);

        channel.messageBuilder(type, id)
                .encoder((msg, buf) -> encoder.accept(msg, buf))
                .decoder(decoder::apply)
                // mainThread=true: both handlers run on the game thread.
                .consumerMainThread((msg, ctx) -> {
                    // The reception side picks the handler. A packet arriving on the client goes
                    // to clientHandler, and anything else goes to serverHandler.
                    if (ctx.getDirection().getReceptionSide().isClient()) {
                        if (clientHandler != null) {
                            // This only runs on a client dist, so the client-only Minecraft class
                            // is never touched on a dedicated server.
                            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                                    () -> () -> clientHandler.accept(msg, () -> new EsnClientContext(Minecraft.m_91087_())));
                        }
                    } else {
                        ServerPlayer sender = ctx.getSender();
                        // A packet with no sending player is dropped without calling the server
                        // handler.
                        if (serverHandler != null && sender != null) {
                            serverHandler.accept(msg, () -> new EsnServerContext(sender));
                        }
                    }
                })
                .add();

        EsnMod.LOGGER.debug("[ESN] {}.{} registered as message id {}", ownerModId, path, id);
    }

    @Override
    public void sendToServer(Object packet) {
        ensureKnown(packet);
        channel.send(packet, PacketDistributor.SERVER.noArg());
    }

    @Override
    public void sendTo(ServerPlayer player, Object packet) {
        ensureKnown(packet);
        channel.send(packet, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendTo(Collection<ServerPlayer> players, Object packet) {
        ensureKnown(packet);
        // Null entries are skipped, and each remaining player gets a separate send.
        for (ServerPlayer player : players) {
            if (player != null) {
                channel.send(packet, PacketDistributor.PLAYER.with(player));
            }
        }
    }

    private void ensureKnown(Object packet) {
        // The lookup uses the exact runtime class, so a subclass of a registered type is rejected.
        if (packet == null || !classToId.containsKey(packet.getClass())) {
            throw new IllegalArgumentException("Packet type not registered on ESN channel " + ownerModId
                    + ": " + (packet == null ? "null" : packet.getClass().getName()));
        }
        if (classToId.get(packet.getClass()) == null) {
            throw new IllegalStateException("Missing message id for " + packet.getClass());
        }
    }
}
