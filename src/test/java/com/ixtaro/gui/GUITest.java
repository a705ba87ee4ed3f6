package com.ixtaro.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ixtaro.ASCMD;
import com.ixtaro.StandInFixture;
import com.ixtaro.StandInFixture.Run;

/**
 * The desktop app: it opens its login window, signing in through the sign-in stand-in reaches the main window, and its
 * monitor lists the user's job; signed in, it shares a folder, maps a share, runs the Farm and signs in to a workspace
 * that sends a code by e-mail ({@link GUICases}).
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
	void sharingGrantsAndRevokesThroughTheDialog() throws Exception {
		play("sharing");
	}

	@Test
	void volumeKeepsThePathEntered() throws Exception {
		play("volume");
	}

	@Test
	void settingsMapsAShareAndListsTheClientsAffected() throws Exception {
		play("settings");
	}

	@Test
	void farmListsServersAndDisablesOne() throws Exception {
		play("farm");
	}

	@Test
	void queueHeaderCountsItsJobs() throws Exception {
		play("queueCount");
	}

	@Test
	void siteDialogGivesTheCodeOfASiteChosenByName() throws Exception {
		play("siteChoice");
	}

	@Test
	void publishEntryOpensAndKeepsTheTimeReported() throws Exception {
		play("publishEntry");
	}

	@Test
	void transferTakesAllFilesDroppedFromTheVolume() throws Exception {
		play("dropFromVolume");
	}

	@Test
	void failedUpdateIsOfferedAgain() throws Exception {
		play("updateNotFound");
	}

	@Test
	void quitCancelledKeepsTheSession() throws Exception {
		Run r = play("quitCancelled");
		assertTrue(r.out.contains("Kept signed in"), r.out);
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
			Run r = fixture.run(GUITest.class.getName(), Map.of("IXTARO_TEST_CASE", "emailCode", "IXTARO_TEST_MFA_CODE", code.toString()), "--gui");
			assertEquals(0, r.code, r.toString());
		} finally {
			System.setOut(out);
			fixture.stop();
		}
	}

	/** Ingest (media logger) of a folder at storage: client-a's daemon serves the seeded share and moves the files into the title. */
	@Test
	void ingestMovesFilesIntoTheTitleAsTaggedMedia() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (CI runs the tests under xvfb-run)");
		StandInFixture fixture = new StandInFixture();
		String title = "title-" + System.currentTimeMillis(), folder = title.replace("title", "incoming");
		Path share = Path.of("/tmp/ixtaro-projects"), incoming = Files.createDirectories(share.resolve(folder));
		Files.write(incoming.resolve("bh_trailer_1.mov"), new byte[1000]);
		Files.write(incoming.resolve("bh_feature_1.mov"), new byte[2000]);
		Path client = Files.createDirectories(fixture.conf.resolve("daemon/data/users/5f0000000000000000000002/clients/5f0000000000000000000004"));
		Files.writeString(client.getParent().getParent().resolve("user.json"), "{\"id\":\"5f0000000000000000000002\",\"code\":\"admin@example.com\"}");
		Files.writeString(client.resolve("client.json"), "{\"id\":\"5f0000000000000000000004\",\"code\":\"client-a\",\"api_key\":\"client-a-key\","
				+ "\"workspace_id\":\"5f0000000000000000000001\",\"workspace_code\":\"demo\",\"user_id\":\"5f0000000000000000000002\",\"user_code\":\"admin@example.com\",\"type\":1}");
		ProcessBuilder pb = StandInFixture.java("com.ixtaro.ASCMD", fixture.conf.resolve("daemon"), "daemon").redirectOutput(fixture.conf.resolve("daemon.log").toFile());
		pb.environment().putAll(Map.of("AS_HOSTNAME", "client-a", "IXTARO_HOSTNAME", "http://127.0.0.1:" + fixture.port, "IXTARO_DOMAIN", "demo"));
		Process daemon = pb.start();
		try {
			for (int i = 0; i < 300 && !"online".equals(fixture.backend.findOne("client", "code", "client-a").get("status")); i++)
				Thread.sleep(200);
			Run r = fixture.run(GUITest.class.getName(), Map.of("IXTARO_TEST_CASE", "ingest", "IXTARO_TEST_TITLE", title, "IXTARO_TEST_INCOMING", folder), "--gui");
			assertEquals(0, r.code, r.toString());
			assertTrue(r.out.contains("Ingested: [Feature/" + folder + "/bh_feature_1.mov VID/FTR, Trailer/" + folder + "/bh_trailer_1.mov VID/TRL]"), r.out);
			assertEquals(2000, Files.size(share.resolve(title + "/Feature/" + folder + "/bh_feature_1.mov")));
			assertEquals(1000, Files.size(share.resolve(title + "/Trailer/" + folder + "/bh_trailer_1.mov")));
		} finally {
			daemon.destroy();
			daemon.waitFor();
			fixture.stop();
			for (Path p : new Path[] { incoming, share.resolve(title) })
				try (java.util.stream.Stream<Path> all = Files.walk(p)) {
					all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
		}
	}

	/** Runs the app against a fresh stand-in; after signing in the child plays the given case and exits 0 if it held. */
	static Run play(String test_case) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (CI runs the tests under xvfb-run)");
		StandInFixture fixture = new StandInFixture();
		try {
			Run r = fixture.run(GUITest.class.getName(), Map.of("IXTARO_TEST_CASE", test_case), "--gui");
			assertEquals(0, r.code, r.toString());
			return r;
		} finally {
			fixture.stop();
		}
	}

	/** In the child: signs in, opens the monitor and plays the case given, else finds the user's job. */
	public static void main(String[] argv) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		signIn(argv, deadline);
		// The monitor, opened by its "My Jobs" button, lists the user's job
		javax.swing.SwingUtilities.invokeAndWait(() -> ASWindow.getMonitor().b_myjobs.doClick());
		if (System.getenv("IXTARO_TEST_CASE") != null) {
			if (!"quitCancelled".equals(System.getenv("IXTARO_TEST_CASE")))
				answerYes(); // that case answers its own questions: a Yes would quit
			GUICases.class.getDeclaredMethod(System.getenv("IXTARO_TEST_CASE"), long.class).invoke(null, System.currentTimeMillis() + 60000);
			System.exit(0);
		}
		while (ASWindow.getMonitor() == null || ASWindow.getMonitor().getJobPanel(System.getenv("IXTARO_TEST_JOB")) == null)
			pause(deadline);
		System.exit(0);
	}

	/** Starts the app as ixtaro --gui does, ticks "Legacy login", clicks login and plays the browser. */
	public static void signIn(String[] argv, long deadline) throws Exception {
		ASCMD.main(argv);
		ASGUI.setSetting("use-legacy-login-35", "true");
		if (System.getenv("IXTARO_TEST_MFA_CODE") != null)
			ASGUI.setSetting("intro-seen", "true"); // its modal welcome would hold the code dialogs open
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

	/** Answers "Yes" to every confirmation the app asks. */
	static void answerYes() {
		Thread t = new Thread(() -> {
			while (true)
				try {
					javax.swing.SwingUtilities.invokeAndWait(() -> {
						for (java.awt.Window w : java.awt.Window.getWindows()) {
							javax.swing.AbstractButton yes = w instanceof java.awt.Dialog && w.isShowing()
									? GUICases.find(w, javax.swing.AbstractButton.class, b -> "Yes".equals(b.getText())) : null;
							if (yes != null)
								yes.doClick();
						}
					});
					Thread.sleep(300);
				} catch (Exception e) {
					return;
				}
		});
		t.setDaemon(true);
		t.start();
	}

	public static void pause(long deadline) throws InterruptedException {
		if (System.currentTimeMillis() > deadline)
			System.exit(2);
		Thread.sleep(200);
	}
}
