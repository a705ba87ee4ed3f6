package com.ixtaro.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.acl.ASModifyACLDialog;
import com.ixtaro.gui.client.ASClientPanel;
import com.ixtaro.gui.client.ASClientRowWidget;
import com.ixtaro.gui.media.log.ASMediaLogDialog;
import com.ixtaro.gui.settings.ASSettingsDialog;
import com.ixtaro.gui.share.ASModifyShareDialog;
import com.ixtaro.gui.vault.ASVaultPanel;
import com.ixtaro.gui.view.ASMonitorView;

/** What {@link GUITest}'s signed-in app does, run in its child JVM; each case returns once its result shows. */
public class GUICases {

	static final String VOLUME = "5f0000000000000000000006";

	/** The access info panel's grant dialog gives a user access to a shared folder and takes it back. */
	@SuppressWarnings("unchecked")
	static void sharing(long deadline) throws Exception {
		JSONObject user = new JSONObject(), share = new JSONObject();
		user.put("code", "bob@example.com");
		user.put("role", "standard");
		assertNull(ASCommon.eventPOST("/user/create", user).get("message"));
		share.put("name", "Delivery");
		share.put("parent", VOLUME);
		share.put("path", "delivery");
		JSONObject created = ASCommon.eventPOST("/share/create", share);
		String id = ASUtil.jsonGetString((JSONObject) ((List<Object>) created.get("result")).get(0), "id");
		ASCommon.getWorkspace().resetShareCache();
		assertTrue(ASCommon.getWorkspace().getShare(id).getPermissions().acl_create, "may grant access (ASACLsPanel)");
		SwingUtilities.invokeLater(() -> new ASModifyACLDialog(ASWindow.getWindow(), "Grant", ASFile.parse("share=" + id), true));
		ASModifyACLDialog dialog = until(() -> window(ASModifyACLDialog.class), deadline);
		@SuppressWarnings("unchecked")
		JComboBox<String> users = until(() -> find(dialog, JComboBox.class, c -> 1 < c.getItemCount()), deadline);
		SwingUtilities.invokeAndWait(() -> users.setSelectedItem("bob@example.com"));
		SwingUtilities.invokeAndWait(() -> find(dialog, AbstractButton.class, b -> "Grant user access".equals(b.getText())).doClick());
		JSONObject acl = until(() -> ASACL.fetchShareACLs(id).stream().filter(a -> "bob@example.com".equals(new ASACL(a).entity_hr))
				.findFirst().orElse(null), deadline);
		new Thread(() -> dialog.onWidgetRemoval(null, new ASACL(acl))).start();
		until(() -> ASACL.fetchShareACLs(id).isEmpty(), deadline);
	}

	/** A volume made in the share dialog keeps the path entered for its server's platform. */
	static void volume(long deadline) throws Exception {
		SwingUtilities.invokeLater(() -> new ASModifyShareDialog(ASWindow.getWindow(), null, ASShare.TYPE_VOLUME));
		ASModifyShareDialog dialog = until(() -> window(ASModifyShareDialog.class), deadline);
		SwingUtilities.invokeAndWait(() -> {
			find(find(dialog, JLabel.class, l -> "Linux path:".equals(l.getText())).getParent(), JTextField.class, t -> true).setText("/tmp/archive");
			find(find(dialog, JLabel.class, l -> "Name:".equals(l.getText())).getParent(), JTextField.class, t -> true).setText("Archive");
			find(dialog, AbstractButton.class, b -> "Share folder".equals(b.getText())).doClick();
		});
		ASShare volume = until(() -> ASModifyShareDialog.getResult(), deadline);
		assertEquals(ASShare.TYPE_VOLUME, volume.type);
		assertEquals("/tmp/archive", volume.paths.get("linux"));
	}

	/** Settings › Share mappings maps the seeded volume for the app's client and lists the clients affected. */
	static void settings(long deadline) throws Exception {
		SwingUtilities.invokeLater(() -> new ASSettingsDialog());
		ASSettingsDialog dialog = until(() -> window(ASSettingsDialog.class), deadline);
		until(() -> find(dialog, ASClientRowWidget.class, r -> true), deadline);
		Container mapping = until(() -> find(dialog, Container.class, c -> c.getClass().getSimpleName().equals("ASShareConfigPanel")), deadline);
		SwingUtilities.invokeAndWait(() -> find(mapping, AbstractButton.class, b -> true).doClick());
		until(() -> String.valueOf(ASUtil.jsonGetJSON(ASWindow.getWindow().getClient().getClientData(), "config")).contains(VOLUME), deadline);
	}

	/** The Farm lists the seeded servers (offline, none of them the app) and disables one. */
	static void farm(long deadline) throws Exception {
		ASMonitorView monitor = ASWindow.getMonitor();
		SwingUtilities.invokeAndWait(() -> monitor.b_farm.doClick());
		SwingUtilities.invokeAndWait(() -> monitor.setMode(ASMonitorView.MODE_FARM, false, false));
		ASClientPanel b = until(() -> find(monitor, ASClientPanel.class, p -> "client-b".equals(p.code)), deadline);
		until(() -> find(monitor, ASClientPanel.class, p -> "client-a".equals(p.code)), deadline);
		assertNull(find(monitor, ASClientPanel.class, p -> ASWindow.getWindow().getClient().getID().equals(p.id)));
		// Right-click client-b and choose Disable
		Component row = find(b, Component.class, c -> java.util.Arrays.asList(c.getMouseListeners()).contains(b));
		SwingUtilities.invokeAndWait(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		AbstractButton disable = until(() -> {
			for (Window w : Window.getWindows()) {
				AbstractButton item = find(w, AbstractButton.class, i -> i.isShowing() && i.getText().startsWith("Disable") && !i.getText().contains("("));
				if (item != null)
					return item;
			}
			return null;
		}, deadline);
		SwingUtilities.invokeLater(() -> disable.doClick());
		until(() -> find(monitor, ASClientPanel.class, p -> "client-b".equals(p.code) && "disabled-offline".equals(p.status)), deadline);
		assertEquals("offline", find(monitor, ASClientPanel.class, p -> "client-a".equals(p.code)).status);
	}

	/** Switching to the workspace "studio" asks for the code it mailed, refuses a wrong one and takes the right one. */
	static void emailCode(long deadline) throws Exception {
		com.ixtaro.common.entity.ASWorkspace studio = until(() -> com.ixtaro.common.entity.ASWorkspace.getWorkspace("studio"), deadline);
		SwingUtilities.invokeLater(() -> ((ASWindow) ASWindow.getWindow()).setWorkspace(studio, null));
		ASMultiFactorAuthenticationDialog first = until(() -> window(ASMultiFactorAuthenticationDialog.class), deadline);
		SwingUtilities.invokeLater(() -> {
			first.tf_code.setText("000000");
			first.b_ok.doClick();
		});
		com.ixtaro.gui.common.ASOptionPane refused = until(() -> window(com.ixtaro.gui.common.ASOptionPane.class), deadline);
		assertEquals("Workspace auth", refused.getTitle());
		SwingUtilities.invokeLater(() -> refused.dispose());
		ASMultiFactorAuthenticationDialog again = until(() -> first != window(ASMultiFactorAuthenticationDialog.class)
				? window(ASMultiFactorAuthenticationDialog.class) : null, deadline);
		java.nio.file.Path mail = java.nio.file.Path.of(System.getenv("IXTARO_TEST_MFA_CODE"));
		String code = until(() -> java.nio.file.Files.readString(mail).matches("\\d+") ? java.nio.file.Files.readString(mail) : null, deadline);
		SwingUtilities.invokeLater(() -> {
			again.tf_code.setText(code);
			again.b_ok.doClick();
		});
		until(() -> ASCommon.getWorkspace() != null && "studio".equals(ASCommon.getWorkspace().getCode()), deadline);
	}

	/** The media logger ingests a folder at storage into a new title: its files become the title's media, with their tags. */
	static void ingest(long deadline) throws Exception {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("name", System.getenv("IXTARO_TEST_TITLE")));
		vars.add(new ASGraphQLVariable("volume", new ObjectId(VOLUME)));
		vars.add(new ASGraphQLVariable("path", System.getenv("IXTARO_TEST_TITLE")));
		ASTitle title = ASTitle.create(vars);
		ArrayList<ASFile> folder = new ArrayList<ASFile>(List.of(ASFile.parse("volume=" + VOLUME + "/" + System.getenv("IXTARO_TEST_INCOMING"))));
		ASVaultPanel vault = find(ASWindow.getWindow(), ASVaultPanel.class, v -> true);
		SwingUtilities.invokeLater(() -> new ASMediaLogDialog(vault, title, folder, -1, null));
		ASMediaLogDialog dialog = until(() -> window(ASMediaLogDialog.class), deadline);
		AbstractButton ingest = until(() -> find(dialog, AbstractButton.class, b -> b.isEnabled() && "Ingest media (2)".equals(b.getText())), deadline);
		SwingUtilities.invokeAndWait(() -> ingest.doClick());
		ArrayList<String> medias = until(() -> {
			ArrayList<String> r = new ArrayList<String>();
			for (ASMedia m : ASMedia.fetchMedias(title, null, null))
				if (ASMedia.STATUS_ACTIVE.equals(m.status))
					r.add(m.media_path + " " + m.getTagValue("type") + "/" + m.getTagValue("content"));
			java.util.Collections.sort(r);
			return r.size() == 2 ? r : null;
		}, deadline);
		System.out.println("Ingested: " + medias);
	}

	/** A queue's header counts its jobs, not the row of column headers over them. */
	static void queueCount(long deadline) throws Exception {
		JSONObject queue = new JSONObject();
		queue.put("type", 2);
		queue.put("code", "dailies");
		assertNull(ASCommon.eventPOST("/job/create", queue).get("message"));
		for (String code : new String[] { "shot1", "shot2" }) {
			JSONObject job = new JSONObject();
			job.put("code", code);
			job.put("queue", "dailies");
			job.put("status", "paused");
			assertNull(ASCommon.eventPOST("/job/create", job).get("message"));
		}
		ASCommon.getWorkspace().getQueues(true);
		ASMonitorView monitor = ASWindow.getMonitor();
		SwingUtilities.invokeAndWait(() -> monitor.b_transfers.doClick());
		until(() -> find(monitor, javax.swing.JLabel.class, l -> "dailies (2)".equals(l.getText())), deadline); // the queue's header
	}

	/** The site dialog gives the code of a site chosen by a name with a space, the code the backend knows it by. */
	@SuppressWarnings("unchecked")
	static void siteChoice(long deadline) throws Exception {
		JSONObject site = new JSONObject();
		site.put("code", "north");
		site.put("name", "North office");
		assertNull(ASCommon.eventPOST("/site/create", site).get("message"));
		SwingUtilities.invokeLater(() -> new ASSelectSiteDialog(ASWindow.getWindow(), "Select new site:", false, "none", null));
		ASSelectSiteDialog dialog = until(() -> window(ASSelectSiteDialog.class), deadline);
		until(() -> ((javax.swing.DefaultListModel<String>) dialog.l_sites.getModel()).contains("North office"), deadline);
		SwingUtilities.invokeAndWait(() -> {
			dialog.l_sites.setSelectedValue("North office", false);
			dialog.b_ok.doClick();
		});
		assertEquals("north", ASSelectSiteDialog.getResultName());
	}

	/** A publish entry, for a hook that asks for a status and tells the time reported so far, opens and keeps that time. */
	@SuppressWarnings("unchecked")
	static void publishEntry(long deadline) throws Exception {
		JSONObject status = new JSONObject(), hook = new JSONObject();
		status.put("label", "Review");
		status.put("value", "review");
		com.ixtaro.gui.view.ASWorkView._publish_statuses = new ArrayList<JSONObject>(List.of(status));
		hook.put("ident", "take1");
		hook.put("can_publish", true);
		hook.put("time_report", 3600L);
		com.ixtaro.common.entity.ASTask task = new com.ixtaro.common.entity.ASTask();
		task.source = new ASFile(1, 1);
		task.source.path_abs = "/tmp/take1.mov";
		task.pi = new com.ixtaro.common.ASPublishInfo(hook);
		SwingUtilities.invokeAndWait(() -> new com.ixtaro.gui.job.ASPublishEntryPanel(task, null));
		assertEquals(3600, task.pi.time_report);
	}

	/** Files dropped on the transfer view from the seeded volume's folder are all taken, not just the first. */
	static void dropFromVolume(long deadline) throws Exception {
		com.ixtaro.gui.view.ASWorkView wv = ASWindow.getWorkView();
		SwingUtilities.invokeAndWait(() -> wv.setMode(com.ixtaro.gui.view.ASWorkView.MODE_TRANSFER, false));
		ArrayList<ASFile> files = new ArrayList<ASFile>();
		for (String name : new String[] { "a.mov", "b.mov" })
			files.add(new ASFile(new java.io.File("/tmp/ixtaro-projects/dailies", name)));
		SwingUtilities.invokeLater(() -> wv.importFiles(files, true));
		until(() -> find(wv, javax.swing.JList.class, l -> l.getModel().getSize() == 2 && l.getModel().getElementAt(1) instanceof ASFile), deadline);
	}

	/** Updating from the prompt of a new version, when the update can't be had, says so and leaves the version to be offered again. */
	static void updateNotFound(long deadline) throws Exception {
		boolean[] asked = new boolean[2];
		SwingUtilities.invokeLater(() -> {
			asked[1] = ASUpdateDialog.notifyNewVersion();
			asked[0] = true;
		});
		ASAskUpdateDialog ask = until(() -> window(ASAskUpdateDialog.class), deadline);
		SwingUtilities.invokeLater(() -> ask.b_update.doClick());
		com.ixtaro.gui.common.ASOptionPane sorry = until(() -> window(com.ixtaro.gui.common.ASOptionPane.class), deadline);
		assertEquals("Update", sorry.getTitle());
		SwingUtilities.invokeLater(() -> sorry.dispose());
		until(() -> asked[0], deadline);
		assertFalse(asked[1], "a failed update counts as done");
	}

	/** Quitting while the app serves a share, and cancelling when asked, keeps the window and the session. */
	@SuppressWarnings("unchecked")
	static void quitCancelled(long deadline) throws Exception {
		SwingUtilities.invokeLater(() -> {
			ASUtil.jsonGetJSON(ASWindow.getWindow().getClient().getClientData(), "config").put("server", true);
			ASWindow.exit();
		});
		com.ixtaro.gui.common.ASOptionPane serving = until(() -> window(com.ixtaro.gui.common.ASOptionPane.class), deadline);
		assertEquals("Exit", serving.getTitle());
		SwingUtilities.invokeAndWait(() -> find(serving, AbstractButton.class, b -> "No".equals(b.getText())).doClick());
		SwingUtilities.invokeAndWait(() -> assertTrue(ASWindow.getWindow() != null && ASWindow.getWindow().isShowing() && ASCommon.isLoggedIn()));
		System.out.println("Kept signed in");
	}

	/** Waits until a check gives a result (not null, not false). */
	static <T> T until(Callable<T> check, long deadline) throws Exception {
		while (true) {
			T r = check.call();
			if (r != null && !Boolean.FALSE.equals(r))
				return r;
			GUITest.pause(deadline);
		}
	}

	static <T> T window(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	/** The first component of a type within a component that a predicate accepts, or null. */
	static <T> T find(Component c, Class<T> type, Predicate<? super T> p) {
		if (type.isInstance(c) && p.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T r = find(child, type, p);
				if (r != null)
					return r;
			}
		return null;
	}
}
