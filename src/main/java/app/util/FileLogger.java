/*
 * Collects log lines in memory and appends them in batches to a text file per tag and day, inside
 * a fixed folder on external storage. log filters by priority against the level, timestamps each
 * line, and writes the batch once ten lines are pending; flush writes whatever is pending. Both
 * methods are synchronized, so the pending list and the file are used by one caller at a time.
 */
package app.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class FileLogger {

	/**
	 * Used only inside synchronized log, since SimpleDateFormat instances are not thread-safe.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private File logFile;
	/**
	 * Volatile, so a change made from another thread is seen by the next log call; when false, log
	 * drops lines.
	 */
	public volatile boolean enabled = true;
	private Vector<String> pending = new Vector<String>(10);
	private final String tag;
	private int level;

	private FileLogger(String tag, int level) {
		this.tag = tag;
		this.level = level;
	}

	public static FileLogger create(String tag, int level) {
		return new FileLogger(tag, level);
	}

	private static File resolveLogFile(String tag) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		// For example, tag "net" gives a file named net-yyyy-MM-dd.txt inside the TALLERO4LOG
		// folder.
		String name = tag + "-" + fmt.format(new Date()) + ".txt";
		String path = buildExternalPath("/TALLERO4LOG", name);
		if (path != null) {
			File outFile = new File(path);
			if (!outFile.exists()) {
				try {
					outFile.createNewFile();
				} catch (IOException e) {
					outFile = null;
				}
			}
			return outFile;
		}
		return null;
	}

	/**
	 * Returns null when the external storage path cannot be read or the folder neither exists nor
	 * can be created; otherwise returns the folder path followed by the file name.
	 */
	public static String buildExternalPath(String dir, String name) {
		String basePath = null;
		String result = null;
		try {
			basePath = Environment.getExternalStorageDirectory().getPath();
		} catch (Exception e) {
		}
		if (basePath != null) {
			boolean flag = false;
			String leadingSlash = dir.startsWith("/") ? "" : "/";
			String dirPath = basePath + "/" + leadingSlash + dir;
			try {
				File folder = new File(dirPath);
				flag = folder.exists();
				if (!flag) {
					flag = folder.mkdirs();
				}
			} catch (Exception e) {
			}
			if (flag) {
				result = dirPath + "/" + name;
			}
		}
		return result;
	}

	/**
	 * Runs only under the object's lock. Pending lines are cleared whether or not the write
	 * succeeded, which keeps the list at ten lines or fewer.
	 */
	private void writePending() {
		if (pending.size() != 0) {
			// Resolved on each write, so a new day's lines go to that day's file.
			logFile = resolveLogFile(tag);
			if (logFile != null) {
				try {
					int length = pending.size();
					BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
					try {
						for (int i = 0; i < length; i++) {
							writer.append(pending.elementAt(i));
						}
						writer.flush();
					} finally {
						writer.close();
					}
				} catch (IOException e) {
				}
			}
			pending.clear();
		}
	}

	public synchronized void flush() {
		writePending();
	}

	/**
	 * A priority at or below the level passes: with level 3, priority 2 is logged and priority 4
	 * is not. A null message is written as NULL.
	 */
	public synchronized void log(int priority, String message) {
		if (enabled && priority <= level) {
			String msg = (message != null ? message : "NULL");
			pending.add(timeFormat.format(new Date()) + " " + msg + "\r\n");
			if (pending.size() >= 10) {
				writePending();
			}
		}
	}
}
