// Stand-in for Minecraft, the host: the game server.
package net.minecraft.server;

public class MinecraftServer {}
