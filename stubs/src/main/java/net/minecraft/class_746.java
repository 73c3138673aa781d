// Stand-in for Minecraft's ClientPlayerEntity (class_746): only its presence matters to the mod.
package net.minecraft;

public final class class_746 {
}
