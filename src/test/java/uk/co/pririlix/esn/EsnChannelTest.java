/*
 * Exercises the ESN channel API from registration to delivery, checking what the handlers receive.
 * Each test registers packet types on a channel, posts the payload registration event on the
 * shared mod bus, sends Pair packets, and records what reaches the handlers. All tests share one
 * mod bus, one ServerPlayer and the Minecraft singleton's player, level and connection, which are
 * set once before any test. Each test uses its own mod id, so channels registered by earlier tests
 * don't collide with later ones.
 */
package uk.co.pririlix.esn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EsnChannelTest {

    /**
     * Test packet whose encode and decode use the same field order, name then number, so a
     * Pair("stone", 64) reads back equal to the one written.
     */
    record Pair(String name, int number) {
        void encode(FriendlyByteBuf buf) {
            buf.writeUtf(name);
            buf.writeInt(number);
        }

        static Pair decode(FriendlyByteBuf buf) {
            return new Pair(buf.readUtf(), buf.readInt());
        }
    }

    static final IEventBus MOD_BUS = BusBuilder.builder().build();
    static final ServerPlayer PLAYER = new ServerPlayer(new ServerLevel(new MinecraftServer()));

    @BeforeAll
    static void loadModAndJoinPlayer() {
        // Built on MOD_BUS before any test posts the registration event on that bus.
        new EsnMod(MOD_BUS);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer();
        minecraft.level = new Level();
        minecraft.connection = PLAYER;
    }

    /** A channel of its own with one Pair type, handed to the host by posting the event. */
    static EsnChannel channel(String modId,
                              BiConsumer<Pair, Supplier<EsnClientContext>> clientHandler,
                              BiConsumer<Pair, Supplier<EsnServerContext>> serverHandler) {
        EsnChannel channel = EsnChannels.register(modId, "1");
        channel.register("pair", Pair.class, Pair::encode, Pair::decode, clientHandler, serverHandler);
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        return channel;
    }

    @Test
    void sendToServerHandsTheServerHandlerADecodedCopyAndTheSender() {
        List<Pair> received = new ArrayList<>();
        List<EsnServerContext> contexts = new ArrayList<>();
        EsnChannel channel = channel("test_to_server", null, (packet, ctx) -> {
            received.add(packet);
            contexts.add(ctx.get());
        });
        Pair sent = new Pair("stone", 64);

        channel.sendToServer(sent);

        assertEquals(List.of(sent), received);
        // Equal but not the same object, so the packet must have been encoded and decoded rather
        // than handed over by reference.
        assertNotSame(sent, received.get(0));
        assertSame(PLAYER, contexts.get(0).sender());
        assertSame(PLAYER.level(), contexts.get(0).level());
        assertSame(PLAYER.level().getServer(), contexts.get(0).server());
    }

    @Test
    void sendToHandsTheClientHandlerTheLocalPlayerOncePerPlayer() {
        List<EsnClientContext> contexts = new ArrayList<>();
        EsnChannel channel = channel("test_to_client", (packet, ctx) -> contexts.add(ctx.get()), null);

        channel.sendTo(PLAYER, new Pair("hello", 1));
        assertSame(Minecraft.getInstance().player, contexts.get(0).player());
        assertSame(Minecraft.getInstance().level, contexts.get(0).level());

        channel.sendTo(Arrays.asList(PLAYER, null, PLAYER), new Pair("everyone", 2));
        assertEquals(3, contexts.size());
    }

    @Test
    void bothWaysPacketRunsOnlyTheReceivingSidesHandler() {
        List<String> handled = new ArrayList<>();
        EsnChannel channel = channel("test_both_ways",
                (packet, ctx) -> handled.add("client " + packet.number()),
                (packet, ctx) -> handled.add("server " + packet.number()));

        channel.sendToServer(new Pair("ping", 1));
        channel.sendTo(PLAYER, new Pair("pong", 2));

        // Each packet reaches only the receiving side's handler, once, in send order.
        assertEquals(List.of("server 1", "client 2"), handled);
    }

    @Test
    void oneChannelPerModIdAndVersion() {
        EsnChannel channel = EsnChannels.register("test_channels", "1");

        assertSame(channel, EsnChannels.register("test_channels", "1"));
        assertSame(channel, EsnChannels.get("test_channels"));
        // A second version for a mod id that already has a channel is refused rather than
        // replacing it.
        assertThrows(IllegalStateException.class, () -> EsnChannels.register("test_channels", "2"));
        assertThrows(IllegalStateException.class, () -> EsnChannels.get("test_unknown"));
    }

    @Test
    void registeringAndSendingRulesAreEnforced() {
        EsnChannel channel = EsnChannels.register("test_rules", "1");
        // A packet type with neither a client nor a server handler is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> channel.register("no_handler", Pair.class, Pair::encode, Pair::decode, null, null));

        channel("test_rules", null, (packet, ctx) -> {});
        assertThrows(IllegalStateException.class,
                () -> channel.register("late", Pair.class, Pair::encode, Pair::decode, null, (packet, ctx) -> {}));
        assertThrows(IllegalArgumentException.class, () -> channel.sendToServer(null));
        // The String type was never registered on this channel, so sending it is refused.
        assertThrows(IllegalArgumentException.class, () -> channel.sendTo(PLAYER, "not registered"));
    }

    @Test
    void packetIdIsLowerCaseWithUnderscoresForSpaces() {
        // Expects "MyMod" and "Change Block" to become namespace "mymod" and path "change_block".
        assertEquals(Identifier.fromNamespaceAndPath("mymod", "change_block"),
                EsnChannels.packetId("MyMod", "Change Block"));
    }
}
