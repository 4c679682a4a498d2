// Stand-in for Minecraft, the host: the one local client, set up as a player joins.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public Level level;
    /** The player this client is logged in to the server as. */
    public ServerPlayer connection;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
