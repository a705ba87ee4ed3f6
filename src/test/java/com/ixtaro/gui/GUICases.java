package com.ixtaro.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.gui.acl.ASModifyACLDialog;
import com.ixtaro.gui.client.ASClientPanel;
import com.ixtaro.gui.client.ASClientRowWidget;
import com.ixtaro.gui.settings.ASSettingsDialog;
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
