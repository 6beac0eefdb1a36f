/*
 * Extracts one zip archive into a destination folder and can delete the archive; all three paths
 * are fixed at construction. unzip reads the same file that deleteZipFile removes, so the delete
 * has to come after extraction. Extraction errors are only logged, so a partly written tree can
 * remain.
 */
package jp.calbelix.mctest.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 *  zip ファイルを展開・削除するクラスです.
 */
public class ZipUtil {

	private final String mZipName;
	private final String mLocation;
	private final String mDestination;

	/**
	 * @param zipName     zip ファイル名
	 * @param location    zip ファイルのあるディレクトリ
	 * @param destination 展開先ディレクトリ
	 */
	public ZipUtil(String zipName, String location, String destination) {
		mZipName = zipName;
		mLocation = location;
		mDestination = destination;
	}

	/**
	 * zip のフォルダ構成のまま展開先に展開します. 展開先の外を指すエントリは展開しません.
	 */
	public void unzip() {
		ZipInputStream zin = null;
		try {
			// The trailing separator makes the prefix check exact: with root "/d/out/", a sibling
			// path "/d/outside/x" fails startsWith.
			String root = new File(mDestination).getCanonicalPath() + File.separator;
			zin = new ZipInputStream(new FileInputStream(new File(mLocation, mZipName)));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(mDestination, entry.getName());
				// Canonical paths resolve "..", so an entry such as "../x" resolves outside root
				// and is skipped.
				if (!out.getCanonicalPath().startsWith(root)) {
					DebugUtil.log("Skip zip entry outside the destination: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					try {
						IOUtils.copy(zin, os);
					} finally {
						os.close();
					}
				}
			}
		} catch (IOException e) {
			DebugUtil.log("unzip error: " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(zin);
		}
	}

	/**
	 * zip ファイルを削除します.
	 */
	public void deleteZipFile() {
		new File(mLocation, mZipName).delete();
	}
}
