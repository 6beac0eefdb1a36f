/*
 * Static file helpers: strip a name's last extension, and remove a snapshot folder or everything
 * inside one through Commons IO's quiet delete, which does not throw when a delete fails.
 */
package jp.calbelix.mctest.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 *  ファイルに関するユーティリティメソッド群です.
 */
public class FileUtil {

	/**
	 * ファイル名から拡張子を除きます ("book1.zip" → "book1"). '.' がなければそのまま返します.
	 */
	public static String getExtensionRemoved(String fileName) {
		int index = fileName.lastIndexOf('.');
		return index < 0 ? fileName : fileName.substring(0, index);
	}

	/**
	 * スナップショットのフォルダを中身ごと削除します.
	 */
	public static void deleteSnapshot(File snapshot) {
		FileUtils.deleteQuietly(snapshot);
	}

	/**
	 * スナップショットフォルダの中身をすべて削除します.
	 */
	public static void deleteAllSnapshot(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is missing or is not a directory, and then nothing is
		// deleted.
		if (files != null) {
			for (File f : files) {
				FileUtils.deleteQuietly(f);
			}
		}
	}
}
