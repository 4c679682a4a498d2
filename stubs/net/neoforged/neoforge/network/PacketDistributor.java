// Stand-in for NeoForge, the host: sends payloads from the server to a client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {

    private PacketDistributor() {}

    /** The stand-in host has one client: whichever player is named, that client gets the payload. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Here the client handler runs before this returns, while NeoForge queues the payload on
        // the player's connection.
        PayloadRegistrar.deliver(PayloadRegistrar.TO_CLIENT, payload, Minecraft.getInstance().player);
    }
}
