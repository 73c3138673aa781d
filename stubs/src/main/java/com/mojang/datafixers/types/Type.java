// Stand-in for DataFixerUpper's Type, only named by FabricBlockEntityTypeBuilder.build.
package com.mojang.datafixers.types;

public interface Type<A> {
}
