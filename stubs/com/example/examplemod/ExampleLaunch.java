// Example, not part of ESN: plays NeoForge, the host, and a client mod that uses ESN, through the
// real classes and the stand-ins beside it, and prints what happens. The README's start command runs it.
package com.example.examplemod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import uk.co.pririlix.esn.EsnChannel;
import uk.co.pririlix.esn.EsnChannels;
import uk.co.pririlix.esn.EsnMod;

public final class ExampleLaunch {

    /** Client to server only. */
    record ChangeBlockC2S(int x, int y, String block) {
        void encode(FriendlyByteBuf buf) {
            buf.writeInt(x);
            buf.writeInt(y);
            buf.writeUtf(block);
        }

        static ChangeBlockC2S decode(FriendlyByteBuf buf) {
            return new ChangeBlockC2S(buf.readInt(), buf.readInt(), buf.readUtf());
        }
    }

    /** Server to client only. */
    record ChatS2C(String message) {
        void encode(FriendlyByteBuf buf) {
            buf.writeUtf(message);
        }

        static ChatS2C decode(FriendlyByteBuf buf) {
            return new ChatS2C(buf.readUtf());
        }
    }

    /** Both ways. */
    record Ping(int sequence) {
        void encode(FriendlyByteBuf buf) {
            buf.writeInt(sequence);
        }

        static Ping decode(FriendlyByteBuf buf) {
            return new Ping(buf.readInt());
        }
    }

    public static void main(String[] args) {
        // The loader builds the mod bus and constructs the mod.
        IEventBus modBus = BusBuilder.builder().build();
        new EsnMod(modBus);

        // A client mod, in its constructor: its channel and packet types.
        EsnChannel channel = EsnChannels.register("examplemod", "1");
        channel.register("change_block", ChangeBlockC2S.class, ChangeBlockC2S::encode, ChangeBlockC2S::decode,
                null,
                (packet, ctx) -> System.out.println("[server] " + packet + " from " + ctx.get().sender()));
        channel.register("chat", ChatS2C.class, ChatS2C::encode, ChatS2C::decode,
                (packet, ctx) -> System.out.println("[client] " + packet + " to " + ctx.get().player()),
                null);
        channel.register("ping", Ping.class, Ping::encode, Ping::decode,
                (packet, ctx) -> System.out.println("[client] " + packet + " to " + ctx.get().player()),
                (packet, ctx) -> System.out.println("[server] " + packet + " from " + ctx.get().sender()));

        // The loader posts the payload registration event on the mod bus.
        modBus.post(new RegisterPayloadHandlersEvent());

        // A player joins: the server's player, and the local client logged in as it.
        ServerPlayer player = new ServerPlayer(new ServerLevel(new MinecraftServer()));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer();
        minecraft.level = new Level();
        minecraft.connection = player;

        channel.sendToServer(new ChangeBlockC2S(12, 64, "minecraft:stone"));
        channel.sendTo(player, new ChatS2C("Welcome!"));
        channel.sendTo(List.of(player), new ChatS2C("Hello, everyone"));
        channel.sendToServer(new Ping(1));
        channel.sendTo(player, new Ping(2));
    }
}
