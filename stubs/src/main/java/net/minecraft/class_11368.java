// Stand-in for Minecraft's ReadView (class_11368): where a block entity reads its data.
package net.minecraft;

import java.util.Optional;

public interface class_11368 {
	Optional<int[]> method_71442(String key);

	boolean method_71433(String key, boolean fallback);
}
