// Stand-in for Minecraft's PersistentStateType (class_10741): how one kind of saved data is made, saved and loaded.
package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public record class_10741<T extends class_18>(class_2960 id, Supplier<T> constructor, Codec<T> codec, class_4284 dataFixType) {
}
