// Stand-in for NeoForge, the host: sends payloads from the client to the server.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientPacketDistributor {

    private ClientPacketDistributor() {}

    /** The server gets the payload from the player this client is logged in as. */
    public static void sendToServer(CustomPacketPayload payload) {
        // Here the server handler runs before this returns, while NeoForge sends over the
        // connection and handles the payload later.
        PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, payload, Minecraft.getInstance().connection);
    }
}
