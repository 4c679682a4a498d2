// Stand-in for NeoForge, the host: what a payload handler is told of the packet it gets.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** The receiving side's player. */
    Player player();

    /** Runs the task on the game thread: the stand-in host has only that one, so at once. */
    default void enqueueWork(Runnable task) {
        // This returns nothing, while NeoForge's enqueueWork returns a CompletableFuture.
        task.run();
    }
}
