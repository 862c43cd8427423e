/*
 * Checks scanning through Eztw32 against a live proxy: a scan to a named file, a scan to a
 * temporary file, and the errors for an empty name and for a path whose folder does not exist.
 */
package cl.imperial.proxy32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Eztw32Test {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Eztw32 eztw32 = new Eztw32();

	@Test
	public void acquiresToFiles() throws Exception {
		assertTrue(eztw32.isAvailable());

		File target = new File(folder.getRoot(), "scan.bmp");
		File scan = eztw32.acquireToFilename(target.getPath());
		// The result must equal the absolute form of the requested path, not merely exist.
		assertEquals(target.getAbsoluteFile(), scan);
		assertTrue(scan.length() > 0);

		File temp = eztw32.acquireToTempFile();
		assertTrue(temp.isFile());
		temp.delete();
	}

	@Test
	public void rejectsBadFileNames() throws Exception {
		// An empty name is expected to fail with NullPointerException rather than
		// Proxy32Exception.
		assertThrows(NullPointerException.class, () -> eztw32.acquireToFilename(""));

		String missing = new File(folder.getRoot(), "missing/scan.bmp").getPath();
		Proxy32Exception e = assertThrows(Proxy32Exception.class, () -> eztw32.acquireToFilename(missing));
		// A missing parent folder must give a reply code that is neither 0 nor 1.
		assertNotEquals(0, e.getReplyCode());
		assertNotEquals(1, e.getReplyCode());
	}
}
