// Stand-in for DataFixerUpper's Codec support: marker for a serialized format (e.g. the game's NBT ops).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
