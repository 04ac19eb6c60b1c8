/*
 * Static logging entry points taking a tag and message, plus an exception for errors.
 */
package app.util;

public final class AppLog {

	public static void info(String tag, String message) {
	}

	public static void error(String tag, String message, Exception error) {
	}

	public static void debug(String tag, String message) {
	}

	public static void warning(String tag, String message) {
	}
}
