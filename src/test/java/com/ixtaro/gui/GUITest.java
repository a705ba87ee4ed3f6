package com.ixtaro.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ixtaro.ASCMD;
import com.ixtaro.StandInFixture;
import com.ixtaro.StandInFixture.Run;

/**
 * The desktop app: it opens its login window, signing in through the sign-in stand-in reaches the main window, and its
 * monitor lists the user's job.
 */
public class GUITest {

	@Test
	void signInReachesTheMainWindow() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (CI runs the tests under xvfb-run)");
		StandInFixture fixture = new StandInFixture();
		try {
			java.nio.file.Path spec = java.nio.file.Files.createTempFile("job", ".json");
			java.nio.file.Files.writeString(spec, "{\"code\":\"dailies\",\"tasks\":[{\"source\":\"client-a:/srv/a.mov\",\"destination\":\"client-b:/srv/in/\"}]}");
			java.util.regex.Matcher id = java.util.regex.Pattern.compile("\\(id: ([0-9a-f]+)\\)")
					.matcher(fixture.ixtaro("job", "create", "--background", spec.toString()).out);
			assertTrue(id.find());
			Run r = fixture.run(GUITest.class.getName(), Map.of("IXTARO_TEST_JOB", id.group(1)), "--gui");
			assertEquals(0, r.code, r.toString());
			assertTrue(r.out.contains("Logged in as 'admin@example.com'"), r.out);
		} finally {
			fixture.stop();
		}
	}

	/** In the child: signs in and opens the monitor. */
	public static void main(String[] argv) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		signIn(argv, deadline);
		// The monitor, opened by its "My Jobs" button, lists the user's job
		javax.swing.SwingUtilities.invokeAndWait(() -> ASWindow.getMonitor().b_myjobs.doClick());
		while (ASWindow.getMonitor() == null || ASWindow.getMonitor().getJobPanel(System.getenv("IXTARO_TEST_JOB")) == null)
			pause(deadline);
		System.exit(0);
	}

	/** Starts the app as ixtaro --gui does, ticks "Legacy login", clicks login and plays the browser. */
	public static void signIn(String[] argv, long deadline) throws Exception {
		ASCMD.main(argv);
		ASGUI.setSetting("use-legacy-login-35", "true");
		while (ASWindow.getWindow() == null || ASWindow.getMode() != ASWindow.MODE_LOGIN)
			pause(deadline);
		ASWindow.initiateLogin();
		Object login_url;
		while ((login_url = ((ASWindow) ASWindow.getWindow()).b_copy_login_url.getUserData()) == null)
			pause(deadline);
		HttpURLConnection browser = (HttpURLConnection) new URL(login_url.toString()).openConnection();
		assertEquals(200, browser.getResponseCode());
		while (ASWindow.getMode() != ASWindow.MODE_WORKSPACE)
			pause(deadline);
	}

	public static void pause(long deadline) throws InterruptedException {
		if (System.currentTimeMillis() > deadline)
			System.exit(2);
		Thread.sleep(200);
	}
}
