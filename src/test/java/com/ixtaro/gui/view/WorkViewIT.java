package com.ixtaro.gui.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.gui.GUITest;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.job.party.common.ASParty;
import com.ixtaro.worker.DaemonIT;

/**
 * The work view's transfer: a file of the seeded share, sent from the desktop app's work view to client-b into a
 * folder browsed there, arrives inside that folder, carried by the two daemons of {@link DaemonIT}.
 */
public class WorkViewIT {

	static final String SHARE_DIR = "/tmp/ixtaro-projects";

	@Test
	void aTransferLandsInTheChosenFolder() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (CI runs the tests under xvfb-run)");
		StandInFixture fixture = new StandInFixture();
		Path root = Files.createTempDirectory("ixtaro-workview");
		String run = "workview-" + System.nanoTime();
		Path from = Files.createDirectories(Paths.get(SHARE_DIR, run, "from")), to = Files.createDirectories(Paths.get(SHARE_DIR, run, "to"));
		byte[] data = new byte[256 * 1024];
		new Random(3).nextBytes(data);
		Files.write(from.resolve("take1.bin"), data);
		Process a = DaemonIT.daemon(fixture, root, "client-a", "5f0000000000000000000004");
		Process b = DaemonIT.daemon(fixture, root, "client-b", "5f0000000000000000000005");
		try {
			StandInFixture.Run r = fixture.run(WorkViewIT.class.getName(),
					Map.of("IXTARO_TEST_SOURCE", run + "/from/take1.bin", "IXTARO_TEST_DEST", run + "/to", "IXTARO_TEST_ARRIVES",
							to.resolve("take1.bin").toString()), "--gui");
			assertEquals(0, r.code, r.toString());
			assertArrayEquals(data, Files.readAllBytes(to.resolve("take1.bin")));
		} finally {
			DaemonIT.stop(fixture, a, b);
			for (Path p : new Path[] { from.resolve("take1.bin"), to.resolve("take1.bin"), from, to, from.getParent() })
				Files.deleteIfExists(p);
		}
	}

	/**
	 * In the child: signs in as GUITest does, picks a file of the share in the transfer view, browses client-b's
	 * folder as destination and submits; exits once the file is in the folder.
	 */
	public static void main(String[] argv) throws Exception {
		long deadline = System.currentTimeMillis() + 110000;
		GUITest.signIn(argv, deadline);
		while (ASCommon.getWorkspace().getVolume("projects") == null)
			GUITest.pause(deadline);
		final ASWorkView wv = ASWindow.getWorkView();
		SwingUtilities.invokeAndWait(() -> wv.setMode(ASWorkView.MODE_TRANSFER, false));
		while (wv.getSourceParty() == null || find(wv.cbm_destination, "client-b") == null)
			GUITest.pause(deadline);
		String volume = ASCommon.getWorkspace().getVolume("projects").id;
		SwingUtilities.invokeAndWait(() -> {
			ArrayList<ASFile> files = new ArrayList<ASFile>();
			files.add(file(volume, System.getenv("IXTARO_TEST_SOURCE"), 1));
			wv.importFiles(files, false);
			wv.cb_destination.setSelectedItem(find(wv.cbm_destination, "client-b"));
		});
		while (wv.bp_destination == null || !wv.bp_destination.isCreated() || !wv.rb_browse.isSelected())
			GUITest.pause(deadline);
		SwingUtilities.invokeAndWait(() -> wv.bp_destination.setPath(null, file(volume, System.getenv("IXTARO_TEST_DEST"), 0), false, true));
		while (wv.bp_destination.getFileCount() == 0)
			GUITest.pause(deadline);
		SwingUtilities.invokeAndWait(() -> wv.submit(null, false));
		while (!Files.exists(Paths.get(System.getenv("IXTARO_TEST_ARRIVES"))))
			GUITest.pause(deadline);
		System.exit(0);
	}

	static ASFile file(String volume, String path, int filetype) {
		ASFile f = new ASFile(filetype == 0 ? ASFile.DESTINATION : ASFile.SOURCE, ASFile.REMOTE);
		f.workspace = ASCommon.getWorkspace().getCode();
		f.volume = volume;
		f.path = path;
		f.filetype = filetype;
		return f;
	}

	static ASParty find(ASPartyComboBoxModel model, String code) {
		for (int i = 0; i < model.getSize(); i++)
			if (code.equals(model.getElementAt(i).code))
				return model.getElementAt(i);
		return null;
	}
}
