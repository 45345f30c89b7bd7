/*
 * Builds directory paths and creates the directories, either under external storage when PushUtils
 * reports it mounted or under the app's internal files directory. The external directory name is
 * chosen once by getOrCreateDirName and kept in the default SharedPreferences, so every later path
 * call reuses it. The data and log path helpers call createExternalDirs to build the whole tree
 * when their own directory is missing. Internal user directories are pruned by one entry per call
 * once more than ten exist, and deleteMatchingFiles removes files whose names match a regex.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageUtil {
	private static final String[] STRINGS;
	/**
	 * Decoded name with File.separator on both sides, appended to getFilesDir() for the internal
	 * user directories.
	 */
	public static final String rootDir;
	static {
		String[] strings = { "", "", "", "", "", "", "" };
		for (int loopi = 0, max = strings.length; loopi < max; loopi++) {
			strings[loopi] = decode(strings[loopi]);
		}
		STRINGS = strings;
		rootDir = File.separator + decode("") + File.separator;
	}

	// Strings are kept XOR-encoded and decoded when the class loads
	private static String decode(String encoded) {
		char[] tmps = encoded.toCharArray();
		for (int i = 0, len = tmps.length; i < len; i++) {
			int mod = i % 5;
			// Same scheme as other decoders but with its own key: positions with i % 5 of 0 to 4
			// are XORed with 24, 6, 104, 104 and 20.
			tmps[i] ^= (mod == 0) ? 24
					: (mod == 1) ? 6
							: (mod == 2) ? 104
									: (mod == 3) ? 104 : 20;
		}
		return new String(tmps).intern();
	}

	public static String getFilesSubDir(Context context, String subDir) {
		// subDir is appended with no separator, so it must begin with one, e.g. "/x" gives
		// ".../files/x".
		String path = context.getFilesDir() + "" + subDir;
		File subDirFile = new File(path);
		if (!subDirFile.exists()) {
			// mkdir creates one level only and its result is ignored, so the path is returned even
			// if creation failed.
			subDirFile.mkdir();
		}
		return path + "";
	}

	private static String withSeparator(String path) {
		if (TextUtils.isEmpty(path)) {
			path = "";
		} else if (path.lastIndexOf(File.separator) != 0) {
			path += File.separator;
		}
		return path;
	}

	public static void createExternalDirs(Context context) {
		if (PushUtils.isExternalStorageMounted()) {
			String dirName = getOrCreateDirName(context);
			String rootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// mkdirs builds any missing parents; the isDirectory checks skip directories that
			// already exist, so repeat calls are harmless.
			File baseDir = new File(rootPath + dirName);
			if (!baseDir.isDirectory()) {
				baseDir.mkdirs();
			}
			File dataDir = new File(rootPath + dirName + STRINGS[2]);
			if (!dataDir.isDirectory()) {
				dataDir.mkdirs();
			}
			File logDir = new File(rootPath + dirName + STRINGS[1]);
			if (!logDir.isDirectory()) {
				logDir.mkdirs();
			}

			File subDir = new File(rootPath + dirName + File.separator
					+ context.getPackageName());
			if (!subDir.isDirectory()) {
				subDir.mkdirs();
			}
		} else {
			Logger.error();
		}
	}

	/**
	 * try to delete a file, could delete recursively.
	 */
	private static boolean deleteRecursively(File rootFile) {
		// Children go first because File.delete fails on a non-empty directory; the result reports
		// only whether rootFile itself was deleted, and an exception before that yields false.
		boolean ret = false;
		try {
			if (rootFile.exists()) {
				if (rootFile.isFile()) {
					ret = rootFile.delete();
				} else {
					String[] fls = rootFile.list();
					for (String fl : fls) {
						File f = new File(rootFile, fl);
						if (f.isDirectory()) {
							deleteRecursively(f);
						} else {
							f.delete();
						}
					}
					ret = rootFile.delete();
				}
			}
		} catch (Exception e) {
			Logger.error();
		}
		return ret;
	}

	public static String getExternalDataDir(Context context) {
		String dataDirPath = "";
		if (PushUtils.isExternalStorageMounted()) {
			// Returns "" when external storage is not mounted; otherwise the data path with a
			// trailing separator, after creating the whole tree if the data directory is missing.
			dataDirPath = withSeparator(Environment
					.getExternalStorageDirectory().getAbsolutePath())
					+ getOrCreateDirName(context) + STRINGS[2];
			File dataDir = new File(dataDirPath);
			if (!dataDir.isDirectory()) {
				createExternalDirs(context);
			}
			dataDirPath += File.separator;
		}
		return dataDirPath;
	}

	public static String getUserDir(Context context, String subDirName) {
		String subDir = "";
		if (PushUtils.isExternalStorageMounted()) {
			// The external path ends with a separator, while the internal path below is returned
			// without one.
			subDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ STRINGS[6]
					+ context.getPackageName()
					+ File.separator
					+ subDirName
					+ File.separator;
			File f = new File(subDir);
			if (!f.exists()) {
				f.mkdirs();
			}
		} else {
			String path = context.getFilesDir() + rootDir;
			File subDirFile = new File(path);
			if (subDirFile.exists() && subDirFile.isDirectory()) {
				File[] files = subDirFile.listFiles();
				// Above ten entries, one is removed per call: after sorting with FileAgeComparator
				// the last element is deleted, so twelve entries drop to eleven, not ten.
				int limit = 10;
				if (files.length > limit) {
					Arrays.sort(files, new FileAgeComparator());
					deleteRecursively(files[files.length - 1]);
				}
			}
			subDir = context.getFilesDir() + rootDir + subDirName;
			File f = new File(subDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			subDir += "";
		}
		return subDir;
	}

	public static String getExternalLogDir(Context context) {
		String logDir = "";
		if (PushUtils.isExternalStorageMounted()) {
			// Same as getExternalDataDir except that no trailing separator is added.
			logDir = withSeparator(Environment.getExternalStorageDirectory()
					.getAbsolutePath())
					+ getOrCreateDirName(context) + STRINGS[1];
			File dataDir = new File(logDir);
			if (!dataDir.isDirectory()) {
				createExternalDirs(context);
			}
			logDir += "";
		}
		return logDir;
	}

	public static void deleteMatchingFiles(Context context) {
		// Only top-level entries of the internal files directory are checked.
		File[] files = context.getFilesDir().listFiles();
		for (File file : files) {
			String fileName = file.getName();
			boolean isMatch = false;
			if (!TextUtils.isEmpty(fileName)) {
				Pattern SAVE_FILE_PATTERN = Pattern.compile(STRINGS[0]);
				Matcher matcher = SAVE_FILE_PATTERN.matcher(fileName);
				// matches() requires the whole name to fit the pattern, not just a part of it.
				isMatch = matcher.matches();
			}
			if (isMatch) {
				FileUtils.deleteFile(file.getAbsolutePath());
			}
		}
	}

	private static String getOrCreateDirName(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A stored name is returned as is; otherwise one is chosen, stored with commit and reused
		// on every later call.
		String dirName = preferences.getString(STRINGS[5], "");
		if (TextUtils.isEmpty(dirName)) {
			String rootDirPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ STRINGS[6];
			File rootDir = new File(rootDirPath);
			if (rootDir.exists()) {
				ArrayList<String> packs = new ArrayList<String>();
				File[] dirs = rootDir.listFiles();
				for (File dir : dirs) {
					if (dir.isDirectory()) {
						String name = dir.getName();
						packs.add(dir.getName());
						String log = new StringBuilder(STRINGS[4]).append(name)
								.toString();
						Logger.verbose();
					}
				}
				// Picks the middle subdirectory: with five it takes index 5 / 2 = 2, the third
				// entry; listFiles gives no fixed order, so the choice depends on the file system.
				int length = packs.size();
				if (length > 0) {
					dirName = STRINGS[6]
							+ packs.get(length / 2);
				} else {
					// No subdirectories: use the first five characters of a random UUID, e.g.
					// "3f9a1".
					dirName = STRINGS[6]
							+ UUID.randomUUID().toString().substring(0, 5);
				}

			} else {
				// Root missing: create it, then use a random five-character name.
				rootDir.mkdirs();
				dirName = STRINGS[6]
						+ UUID.randomUUID().toString().substring(0, 5);
			}
			String log = STRINGS[3] + dirName;
			Logger.info();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(STRINGS[5], dirName).commit();
		}
		return dirName;
	}
}
