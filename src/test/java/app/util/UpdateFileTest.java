/*
 * These tests give UpdateChecker.parseUpdateXml update files. It must fill UpdateInfo from them,
 * return the new state only when the offered version is greater part by part, and return 0 for
 * text that is not a complete update file.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The update file and the version compare of UpdateChecker.parseUpdateXml. */
public class UpdateFileTest {
	static final int FAILED = 0, UP_TO_DATE = UpdateChecker.ProgressListener.NOTIFY_STATE_NONEW,
			NEWER = UpdateChecker.ProgressListener.NOTIFY_STATE_NEW;
	UpdateChecker.UpdateInfo info = new UpdateChecker.UpdateInfo();

	/**
	 * Wraps the offered version in a complete update file with forced update and an explanation,
	 * and checks it against the installed version.
	 */
	int check(String offered, String installed) {
		return UpdateChecker.parseUpdateXml("<root><UpdateInfo><ForceUpdate>1</ForceUpdate><UpdateExplain>修正</UpdateExplain></UpdateInfo>"
				+ "<FileList><Item><Version>" + offered + "</Version><UpDate>2015-01-01</UpDate>"
				+ "<NetAddress>http://host/app.apk</NetAddress></Item></FileList></root>", installed, info);
	}

	@Test
	public void theOfferedVersionIsComparedPartByPart() {
		assertEquals(NEWER, check("1.1", "1.0"));
		assertEquals("1.1", info.version);
		assertEquals("http://host/app.apk", info.netAddress);
		assertEquals("修正", info.explain);
		assertTrue(info.forceUpdate);
		assertEquals(UP_TO_DATE, check("1.0", "1.0"));
		assertEquals(UP_TO_DATE, check("0.9", "1.0"));
		// Parts compare as numbers: 10 beats 9, an extra part beats none, and 3 beats 2 whatever
		// follows.
		assertEquals(NEWER, check("1.10", "1.9"));
		assertEquals(NEWER, check("1.0.1", "1.0"));
		assertEquals(NEWER, check("1.3.0", "1.2.10"));
	}

	@Test
	public void aFileThatIsNotAnUpdateFileFailsTheCheck() {
		// An HTML page, a plain response line, and files missing FileList or UpdateInfo all fail.
		assertEquals(FAILED, UpdateChecker.parseUpdateXml("<html>404</html>", "1.0", info));
		assertEquals(FAILED, UpdateChecker.parseUpdateXml("ResponseCode:404", "1.0", info));
		assertEquals(FAILED, UpdateChecker.parseUpdateXml("<root><UpdateInfo/></root>", "1.0", info));
		assertEquals(FAILED, UpdateChecker.parseUpdateXml("<root><FileList/></root>", "1.0", info));
	}
}
