/*
 * Tests StorageUtil's folder creation and pruning, and FileUtils' writing and deleting, in the
 * app's files directory.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void getUserDirDeletesTheOldestOfMoreThanTenFolders() {
		File root = context.getFilesDir();
		// old0 holds a subfolder, so the pruning has to remove a folder that is not empty.
		assertTrue(new File(root, "old0/inner").mkdirs());
		for (int i = 0; i < 10; i++) {
			File dir = new File(root, "old" + i);
			dir.mkdirs();
			// The times grow with i, so old0 is the oldest and old1 the next oldest.
			dir.setLastModified(1_000_000_000L * (i + 1));
		}
		assertTrue(new File(StorageUtil.getUserDir(context, "u")).isDirectory()); // ten: none deleted
		assertTrue(new File(root, "old0").exists());
		assertTrue(new File(StorageUtil.getUserDir(context, "v")).isDirectory()); // eleven: the oldest goes
		assertFalse(new File(root, "old0").exists());
		assertTrue(new File(root, "old1").exists());
		// getFilesSubDir creates its folder too.
		assertTrue(new File(StorageUtil.getFilesSubDir(context, "k")).isDirectory());
	}

	@Test
	public void fileUtilsWriteAndDelete() throws Exception {
		File dir = new File(context.getFilesDir(), "d");
		File file = new File(dir, "e/f.bin");
		file.getParentFile().mkdirs();
		assertTrue(FileUtils.writeBytesFile(file.getPath(), new byte[] {1, 2}, context));
		assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(file.toPath()));
		// An empty byte array or empty text writes nothing and returns false.
		assertFalse(FileUtils.writeBytesFile(file.getPath(), new byte[0], context));
		assertFalse(FileUtils.writeTextFile(file.getPath(), "", context));
		// A null context throws IllegalArgumentException instead of returning false.
		assertThrows(IllegalArgumentException.class, () -> FileUtils.writeTextFile(file.getPath(), "t", null));
		// The delete is recursive: d goes along with e/f.bin.
		FileUtils.deleteFile(dir.getPath());
		assertFalse(dir.exists());
	}
}
