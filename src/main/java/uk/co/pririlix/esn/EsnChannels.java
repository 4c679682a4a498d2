package uk.co.pririlix.esn;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Factory for {@link EsnChannel} instances. One channel per mod.
 * <p>
 * Use {@link #register(String, String)} before payload handler registration
 * takes place, e.g. inside the mod constructor.
 * </p>
 */
public final class EsnChannels {

    /**
     * Keys are the mod ids exactly as passed, so ids differing only in case get separate channels
     * even though packetId lowercases both into one namespace.
     */
    private static final Map<String, EsnChannel> CHANNELS = new ConcurrentHashMap<>();

    private EsnChannels() {}

    /**
     * Registers a channel for the given mod id with the given protocol version.
     *
     * @param ownerModId      the owning mod id (namespace)
     * @param protocolVersion the version string handed to the payload registrar
     * @return the new channel, or the existing one if already registered with the same protocol
     * @throws IllegalStateException if a channel is already registered for ownerModId
     *                               with a different protocol version
     */
    public static EsnChannel register(String ownerModId, String protocolVersion) {
        Objects.requireNonNull(ownerModId, "ownerModId");
        Objects.requireNonNull(protocolVersion, "protocolVersion");
        // compute runs atomically per key, so concurrent calls for one mod id create at most one
        // channel, and repeated calls with the same version return the same instance.
        return CHANNELS.compute(ownerModId, (id, existing) -> {
            if (existing != null) {
                if (!existing.protocolVersion().equals(protocolVersion)) {
                    // Thrown inside compute, so the map keeps the existing channel unchanged.
                    throw new IllegalStateException(
                            "ESN channel '" + id + "' already registered with protocol "
                                    + existing.protocolVersion() + ", not " + protocolVersion);
                }
                return existing;
            }
            NeoEsnChannel channel = new NeoEsnChannel(id, protocolVersion);
            channel.init();
            EsnMod.LOGGER.info("[ESN] Channel registered for {} (protocol {})", id, protocolVersion);
            return channel;
        });
    }

    /** Returns the registered channel for this mod id, or throws. */
    public static EsnChannel get(String ownerModId) {
        // Never creates a channel; register must have run first.
        EsnChannel channel = CHANNELS.get(ownerModId);
        if (channel == null) {
            throw new IllegalStateException("No ESN channel registered for mod id: " + ownerModId);
        }
        return channel;
    }

    /** Called by {@link EsnMod}; flushes pending packet types into the event. */
    static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Only channels present when the event fires get flushed; a channel registered later never
        // reaches the registrar.
        for (EsnChannel channel : CHANNELS.values()) {
            if (channel instanceof NeoEsnChannel neo) {
                neo.flush(event);
            }
        }
    }

    /**
     * Example: ("MyMod", "Change Block") gives mymod:change_block. Only spaces are replaced, so
     * any other character Identifier rejects still fails here.
     */
    static Identifier packetId(String ownerModId, String path) {
        String ns = ownerModId.toLowerCase(Locale.ROOT);
        String p = path.toLowerCase(Locale.ROOT).replace(' ', '_');
        return Identifier.fromNamespaceAndPath(ns, p);
    }
}
