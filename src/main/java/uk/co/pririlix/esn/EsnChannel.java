package uk.co.pririlix.esn;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * A namespaced NeoForge payload channel with a single declared protocol version.
 * <p>
 * One channel <em>is</em> one protocol version, chosen by the owning mod and
 * handed to the NeoForge payload registrar.
 * </p>
 * <pre>{@code
 * CHANNEL = EsnChannels.register(MOD_ID, "1");
 * CHANNEL.register("change_block",
 *     ChangeBlockC2S.class,
 *     ChangeBlockC2S::encode,
 *     ChangeBlockC2S::decode,
 *     null,                       // no client handler for C->S
 *     ChangeBlockC2S::handleServer);
 * }</pre>
 */
public interface EsnChannel {

    /**
     * Used as the namespace of every packet id on this channel, lowercased by
     * EsnChannels.packetId, so "MyMod" yields ids under "mymod".
     */
    String ownerModId();

    /**
     * Handed to the payload registrar for this channel's packets, and compared with equals when
     * the same mod id registers again.
     */
    String protocolVersion();

    /**
     * Registers a packet type under the given path. At least one handler must be non-null.
     *
     * @param path          packet name relative to the namespace ({@code "change_block"})
     * @param clientHandler invoked on the client; may be null if the packet is only sent to the server
     * @param serverHandler invoked on the server; may be null if the packet is only sent to clients
     */
    <T> void register(
            String path,
            Class<T> packetClass,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<EsnClientContext>> clientHandler,
            BiConsumer<T, Supplier<EsnServerContext>> serverHandler);

    /** Sends a C→S packet. */
    void sendToServer(Object packet);

    /** Sends a S→C packet to a single player. */
    void sendTo(ServerPlayer player, Object packet);

    /** Sends a S→C packet to many players. */
    void sendTo(Collection<ServerPlayer> players, Object packet);
}
