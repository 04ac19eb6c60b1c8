/*
 * Checks that FileLogger writes a logged line to a dated text file after flush, and that each line
 * ends with the message and CRLF.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.tallero.main.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FileLoggerTest {

	@Test
	public void flushWritesAFewLines() throws Exception {
		FileLogger logger = FileLogger.create("flush", 6);
		logger.log(3, "first");
		logger.flush();
		// The file name is the logger name plus today's date, so the test reads the file of the
		// day it runs.
		File file = new File(FileLogger.buildExternalPath("/TALLERO4LOG",
				"flush-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt"));
		assertTrue(file.exists() && new String(Files.readAllBytes(file.toPath())).endsWith(" first\r\n"));
	}
}
