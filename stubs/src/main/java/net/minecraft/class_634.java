// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): only its presence matters to the mod.
package net.minecraft;

public final class class_634 {
}
