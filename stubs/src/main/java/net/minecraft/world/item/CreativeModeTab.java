// Stand-in for Minecraft's CreativeModeTab (only its key type is used).
package net.minecraft.world.item;

public class CreativeModeTab {
}
