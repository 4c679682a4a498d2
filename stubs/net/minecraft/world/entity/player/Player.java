// Stand-in for Minecraft, the host: a player, on either side.
package net.minecraft.world.entity.player;

public abstract class Player {}
