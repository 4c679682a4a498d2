// Stand-in for Minecraft, the host: a world.
package net.minecraft.world.level;

public class Level {}
