package uk.co.pririlix.esn;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Carries the server handler side context for packets received from a client.
 * Delivered on the main server tick, so all mutation and Minecraft state access
 * can happen directly inside the handler.
 */
public final class EsnServerContext {

    private final ServerPlayer sender;

    /**
     * Only built from a payload context's player that is a ServerPlayer.
     */
    public EsnServerContext(ServerPlayer sender) {
        this.sender = sender;
    }

    public ServerPlayer sender() {
        return sender;
    }

    public ServerLevel level() {
        // Read on each call rather than stored, so it follows the player after a dimension change.
        return sender.level();
    }

    public MinecraftServer server() {
        return sender.level().getServer();
    }
}
