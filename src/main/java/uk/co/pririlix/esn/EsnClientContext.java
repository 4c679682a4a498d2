package uk.co.pririlix.esn;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

/**
 * Carries the client handler side context. Delivered on the main thread after
 * {@code IPayloadContext.enqueueWork(...)}, so all mutation and Minecraft
 * state access can happen directly inside the handler.
 */
public final class EsnClientContext {

    /**
     * A new context wraps the instance on each supplier call from a client handler.
     */
    private final Minecraft minecraft;

    public EsnClientContext(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /**
     * Null while the client has no player, such as before joining a world.
     */
    @Nullable
    public LocalPlayer player() {
        return minecraft.player;
    }

    @Nullable
    public Level level() {
        return minecraft.level;
    }
}
