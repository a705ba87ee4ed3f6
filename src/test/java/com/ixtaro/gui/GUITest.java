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

/** The desktop app: it opens its login window, and signing in through the sign-in stand-in reaches the main window. */
public class GUITest {

	@Test
	void signInReachesTheMainWindow() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (CI runs the tests under xvfb-run)");
		StandInFixture fixture = new StandInFixture();
		try {
			Run r = fixture.run(GUITest.class.getName(), Map.of(), "--gui");
			assertEquals(0, r.code, r.toString());
			assertTrue(r.out.contains("Logged in as 'admin@example.com'"), r.out);
		} finally {
			fixture.stop();
		}
	}

	/** In the child: starts the app as ixtaro --gui does, ticks "Legacy login", clicks login and plays the browser. */
	public static void main(String[] argv) throws Exception {
		ASCMD.main(argv);
		ASGUI.setSetting("use-legacy-login-35", "true");
		long deadline = System.currentTimeMillis() + 60000;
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
		System.exit(0);
	}

	static void pause(long deadline) throws InterruptedException {
		if (System.currentTimeMillis() > deadline)
			System.exit(2);
		Thread.sleep(200);
	}
}
