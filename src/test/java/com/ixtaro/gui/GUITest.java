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
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.entity.ASWorkspace;
import com.ixtaro.gui.common.ASOptionPane;

/**
 * The desktop app: it opens its login window, signing in through the sign-in stand-in reaches the main window, and its
 * monitor lists the user's job; a workspace that sends a code by e-mail refuses a wrong code and lets in with the right one.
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

	@Test
	void workspaceWithEmailCodeRefusesAWrongOneAndTakesTheRightOne() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (CI runs the tests under xvfb-run)");
		java.nio.file.Path code = java.nio.file.Files.createTempFile("mail", ".txt");
		java.io.PrintStream out = System.out;
		StringBuilder line = new StringBuilder();
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) throws java.io.IOException {
				// The stand-in writes its mail to its output; the code in it is handed on to the child
				out.write(b);
				if (b != '\n') {
					line.append((char) b);
					return;
				}
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("Mail to admin@example.com: .* is (\\d+)").matcher(line);
				if (m.find())
					java.nio.file.Files.writeString(code, m.group(1));
				line.setLength(0);
			}
		}, true));
		StandInFixture fixture = new StandInFixture();
		try {
			Run r = fixture.run(GUITest.class.getName(), Map.of("IXTARO_TEST_MFA_CODE", code.toString()), "--gui");
			assertEquals(0, r.code, r.toString());
		} finally {
			System.setOut(out);
			fixture.stop();
		}
	}

	/** In the child: switches to the workspace "studio", gives a wrong code, then the mailed one. */
	static void signInWithEmailCode(long deadline) throws Exception {
		ASWorkspace studio;
		while ((studio = ASWorkspace.getWorkspace("studio")) == null)
			pause(deadline);
		ASWorkspace to = studio;
		javax.swing.SwingUtilities.invokeLater(() -> ((ASWindow) ASWindow.getWindow()).setWorkspace(to, null));
		ASMultiFactorAuthenticationDialog first = dialog(ASMultiFactorAuthenticationDialog.class, null, deadline);
		javax.swing.SwingUtilities.invokeLater(() -> {
			first.tf_code.setText("000000");
			first.b_ok.doClick();
		});
		ASOptionPane refused = dialog(ASOptionPane.class, null, deadline);
		assertEquals("Workspace auth", refused.getTitle());
		javax.swing.SwingUtilities.invokeLater(() -> refused.dispose());
		ASMultiFactorAuthenticationDialog again = dialog(ASMultiFactorAuthenticationDialog.class, first, deadline);
		java.nio.file.Path code = java.nio.file.Path.of(System.getenv("IXTARO_TEST_MFA_CODE"));
		String mailed;
		while (!(mailed = java.nio.file.Files.readString(code)).matches("\\d+"))
			pause(deadline);
		String given = mailed;
		javax.swing.SwingUtilities.invokeLater(() -> {
			again.tf_code.setText(given);
			again.b_ok.doClick();
		});
		while (ASCommon.getWorkspace() == null || !"studio".equals(ASCommon.getWorkspace().getCode()))
			pause(deadline);
	}

	/** The first showing dialog of a type, other than one given. */
	static <T extends java.awt.Window> T dialog(Class<T> type, T not, long deadline) throws Exception {
		while (true) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && w != not)
					return type.cast(w);
			pause(deadline);
		}
	}

	/** In the child: starts the app as ixtaro --gui does, ticks "Legacy login", clicks login and plays the browser. */
	public static void main(String[] argv) throws Exception {
		ASCMD.main(argv);
		ASGUI.setSetting("use-legacy-login-35", "true");
		if (System.getenv("IXTARO_TEST_MFA_CODE") != null)
			ASGUI.setSetting("intro-seen", "true"); // its modal welcome would hold the code dialogs open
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
		if (System.getenv("IXTARO_TEST_MFA_CODE") != null) {
			signInWithEmailCode(deadline);
			System.exit(0);
		}
		// The monitor, opened by its "My Jobs" button, lists the user's job
		javax.swing.SwingUtilities.invokeAndWait(() -> ASWindow.getMonitor().b_myjobs.doClick());
		while (ASWindow.getMonitor() == null || ASWindow.getMonitor().getJobPanel(System.getenv("IXTARO_TEST_JOB")) == null)
			pause(deadline);
		System.exit(0);
	}

	static void pause(long deadline) throws InterruptedException {
		if (System.currentTimeMillis() > deadline)
			System.exit(2);
		Thread.sleep(200);
	}
}
