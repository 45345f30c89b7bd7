package cn.jpush.android.util;

import java.io.File;
import java.util.Comparator;

/**
 * Newest first, so the last file of a sorted list is the oldest.
 */
final class FileAgeComparator implements Comparator<File> {
	@Override
	public int compare(File first, File second) {
		return Long.compare(second.lastModified(), first.lastModified());
	}
}
