/*
 * Builds a small tree under a temporary root and runs deleteMatching with a filter that refuses
 * only "keep". The Devices file must survive even though the filter accepts it, the keep folder
 * must survive whole, the T1_5 folder must be removed and the root must remain.
 */
package app.gps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalCacheTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recursiveDeleteSparesProtectedAndRejectedFoldersWhole() throws Exception {
		File root = folder.getRoot();
		File devices = new File(root, "Devices/dog1"), kept = new File(root, "keep/tile"), tile = new File(root, "T1_5/T1_1_7");
		for (File f : new File[] { devices, kept, tile }) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		new ExternalCache(root.getPath()).deleteMatching(root, (dir, name) -> !name.equals("keep"), true);
		assertTrue(devices.exists() && kept.exists());
		assertFalse(tile.getParentFile().exists());
		assertTrue(root.exists());
	}
}
