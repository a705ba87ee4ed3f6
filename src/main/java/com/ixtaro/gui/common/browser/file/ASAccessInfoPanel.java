/*
 * Shows who can reach the location selected in a file browser: the shares that cover it with their
 * ACLs, the employees with access, and the administrators. reload remembers which existing share
 * panels were expanded and puts up a spinner. It then fetches shares, ACLs and users on a
 * background thread and hands the results to rebuild on the Swing event thread. A random load
 * token set on each reload lets rebuild be skipped when a newer reload has started in the
 * meantime. rebuild stacks a header, the focused share panels, a share-folder button, the other
 * share panels and two collapsible lists (employees and admins), whose visibility
 * updateAccessInfoPanel toggles. The buttons open dialogs and reload both this panel and the
 * browser when a dialog reports a change.
 */
package com.ixtaro.gui.common.browser.file;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASACL;
import com.ixtaro.common.entity.ASRole;
import com.ixtaro.common.entity.ASShare;
import com.ixtaro.common.entity.ASUser;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.acl.ASModifyACLDialog;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCopyToClipboardPanel;
import com.ixtaro.gui.common.ASHelpButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.user.ASInviteDialog;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class ASAccessInfoPanel extends ASPanel implements ActionListener {

	private static final long serialVersionUID = -8173516846258633691L;
	/**
	 * Buttons are recreated on every rebuild, and actionPerformed matches events against these
	 * fields by identity, so only the current instances respond.
	 */
	ASButton b_share_folder;
	ASButton b_create_employee_acl;
	ASButton b_invite_admin;
	ASButton b_reload;
	ASPanel p_share_folder;
	/**
	 * Browser that owns this panel; it supplies collection mode, share creation, the browser
	 * reload and the parent window for dialogs.
	 */
	public ASFileBrowserPanel fbp;
	ASLocationPanel lp;

	/**
	 * Location last passed to reload; when it is null, reload stops after showing the spinner.
	 */
	public ASFile path;
	/**
	 * Random token written on each reload; a background load renders only if the token is still
	 * the one it captured.
	 */
	private int load_sequence;
	/**
	 * Passed to the workspace share query and kept so the no-argument reload repeats the same
	 * filter.
	 */
	private boolean show_disabled_shares;

	/**
	 * Flipped by clicks on the employees header and applied by updateAccessInfoPanel.
	 */
	private boolean show_employees;

	/**
	 * Flipped by clicks on the administrators header and applied by updateAccessInfoPanel.
	 */
	private boolean show_admins;

	ASPanel p_emps;
	ASPanel p_admins;
	ASLabel l_emps;
	ASLabel l_emp_count;
	ASLabel l_admins;
	ASLabel l_admin_count;

	/**
	 * Only stores the browser; nothing is shown until reload is called with a location.
	 */
	public ASAccessInfoPanel(ASFileBrowserPanel fbp) {
		super(new GridBagLayout());
		this.fbp = fbp;
	}

	/**
	 * Repeats the last load with the stored location panel, path and filter; before any
	 * three-argument call these are null, so only the spinner appears.
	 */
	public void reload() {
		this.reload(lp, path, show_disabled_shares);
	}

	public void reload(ASLocationPanel lp, ASFile new_path, boolean show_disabled_shares) {
		ASCommon
				.debug("ASAccessInfoPanel::reload(" + lp + "," + new_path + "," + show_disabled_shares + ")");
		// Captures each existing share panel's expanded flag by share id before clear removes
		// those panels, so rebuild can restore expansion.
		HashMap<String, Boolean> expand_states = new HashMap<String, Boolean>();
		for (int idx = 0; idx < this.getComponentCount(); idx += 1) {
			Component comp = this.getComponent(idx);
			if (comp instanceof ASACLsPanel) {
				ASACLsPanel ap = (ASACLsPanel) comp;
				expand_states.put(ap.share.id, ap.expanded);
			}
		}
		// The token is copied into a final local so the result callback can compare it with the
		// field after the fetch completes.
		this.load_sequence = new Random().nextInt();
		final int current_load_sequence = load_sequence;
		this.lp = lp;
		this.path = new_path;
		this.show_disabled_shares = show_disabled_shares;
		// Old content is removed before the spinner is added, so the spinner is the only child
		// while loading.
		this.clear();

		final GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		this.add(new ASLabel(ASGUI.getSpinnerIcon()), c);
		if (this.path == null)
			return;

		// Perform data fetch in a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Find any shares associated with volume and path
					HashMap<String, JSONObject> all_shares = ASCommon
							.getWorkspace()
							.getShares(show_disabled_shares);

					ASShare volume = null;
					final ArrayList<ASShare> shares = new ArrayList<ASShare>();
					// Admin users are fetched in both volume and collection mode and end up in the
					// administrators list.
					ArrayList<JSONObject> admins = ASUser.fetchUsers(ASRole.ROLE_ADMIN);
					ArrayList<ASACL> collection_employees = null;

					// Volume mode: find the volume entry, then every sub-share of it that lies on
					// the browsed path's line.
					if (!fbp.collectionSelected()) {
						// Volume selected
						for (String code : all_shares.keySet()) {
							JSONObject share_data = all_shares.get(code);
							String type = ASUtil.jsonGetString(share_data, "type");
							if (!type.equalsIgnoreCase(ASShare.TYPE_VOLUME))
								continue;
							String id = ASUtil.jsonGetString(share_data, "id");
							// The volume is matched by case-insensitive id against the path's
							// volume, and the first match wins.
							if (id.equalsIgnoreCase(path.volume)) {
								volume = new ASShare(share_data);
								// Fetch any and all ACLs to the volume
								volume.acls = new ArrayList<ASACL>();
								for (JSONObject acl_data : ASACL.fetchShareACLs(volume.id)) {
									volume.acls.add(new ASACL(acl_data));
								}
								break;
							}
						}
						// An unknown volume replaces the spinner with a message and nothing else
						// is rendered; past this point volume is never null in volume mode.
						if (volume == null) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									clear();
									add(
											new ASLabel("Volume " + path.volume + " not found!"),
											c);
								}
							});
							return;
						}
						// Find any sub shares above or below the browsed path
						String volume_path = path.path != null
								? (path.path.startsWith("/") ? "" : "/") + path.path
								: "/";
						// Inside a shared area the browsed path is relative to the share, so it is
						// placed under "/" + share_path; at the share root it becomes just "/" +
						// share_path.
						if (path.share != null) {
							// Shared area, adjust volume path accordingly
							if (!volume_path.equals("/"))
								volume_path = ASUtil.prettyJoinPaths(
										"/" + path.share_path, volume_path);
							else
								volume_path = "/" + path.share_path;
						}
						for (String code : all_shares.keySet()) {
							JSONObject share_data = all_shares.get(code);
							String type = ASUtil.jsonGetString(share_data, "type");
							// Only sub-shares are wanted here; volume and host entries are
							// skipped.
							if (type.equalsIgnoreCase(ASShare.TYPE_VOLUME)
									|| type.equalsIgnoreCase(ASShare.TYPE_HOST))
								continue;
							String parent = ASUtil.jsonGetString(share_data, "parent");
							if (parent == null || !parent.equalsIgnoreCase(volume.id)) {
								// Not interested in shares off other volumes
								continue;
							}
							// Within this loop, path is the share's own path string and shadows
							// the ASFile field.
							String path = ASUtil.jsonGetString(share_data, "path", "/");
							if (!path.startsWith("/"))
								path = "/" + path;
							// An exact match is always kept. At the volume root nothing else is
							// kept. Otherwise a share is kept when either path is a string prefix
							// of the other: for "/docs/a", both "/docs" and "/docs/a/b" qualify.
							if (!path.equals(volume_path)) {
								// Not exact, skip if at volume root or if not below or above path
								if (volume_path.equals("/")) {
									continue;
								} else if (!path.startsWith(volume_path)
										&& !volume_path.startsWith(path)) {
									continue;
								}
							}

							ASShare share = new ASShare(share_data);
							share.acls = new ArrayList<ASACL>();
							for (JSONObject acl_data : ASACL.fetchShareACLs(share.id)) {
								share.acls.add(new ASACL(acl_data));
							}

							shares.add(share);
						}
						// Sorting by path string puts a path before any longer path that starts
						// with it, so ancestors precede descendants.
						Collections.sort(shares, new Comparator<ASShare>() {
							@Override
							public int compare(ASShare o1, ASShare o2) {
								return o1.path.compareTo(o2.path);
							}
						});
					} else {
						// Collection selected, find collection
						for (String code : all_shares.keySet()) {
							JSONObject share_data = all_shares.get(code);
							String type = ASUtil.jsonGetString(share_data, "type");
							if (!type.equalsIgnoreCase(ASShare.TYPE_COLLECTION))
								continue;
							String id = ASUtil.jsonGetString(share_data, "id");
							if (id.equalsIgnoreCase(path.share)) {
								ASShare share = new ASShare(share_data);
								share.acls = new ArrayList<ASACL>();
								for (JSONObject acl_data : ASACL.fetchShareACLs(share.id)) {
									share.acls.add(new ASACL(acl_data));
								}
								shares.add(share);
								break;
							}
						}
						// Fetch employees, each given read/write access to the collection
						collection_employees = new ArrayList<ASACL>();
						for (JSONObject user_data : ASUser.fetchUsers(ASRole.ROLE_EMPLOYEE)) {
							JSONObject acl_data = new JSONObject();
							acl_data.put("id", "");
							acl_data.put("entity",
									"user:"
											+ ASUtil.jsonGetString(user_data, "id"));
							acl_data.put("entity_hr",
									ASUtil.jsonGetString(user_data, "code"));
							acl_data.put("target", path.share);
							acl_data.put("target_hr", path.s_hr);
							acl_data.put("read", true);
							acl_data.put("write", true);
							acl_data.put("path", "");
							collection_employees.add(new ASACL(acl_data));
						}
					}
					// Final copies let the anonymous Runnable capture the results.
					final ASShare volume_final = volume;
					final ArrayList<JSONObject> admins_final = admins;
					final ArrayList<ASACL> collection_employees_final = collection_employees;
					// And update panel
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// A reload that started after this fetch has replaced the token, so
							// this stale result is dropped rather than drawn over the newer one.
							if (load_sequence != current_load_sequence) {
								ASCommon
										.warning(
												"(Sharing panel) User has navigated away from path, aborting rendering!");
								return;
							}
							rebuild(
									volume_final,
									shares,
									collection_employees_final,
									admins,
									expand_states);
						}

					});
				} catch (final Throwable t) {
					// Any failure, runtime errors included, replaces the spinner with the error's
					// text.
					ASCommon.warning(t);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							clear();
							add(new ASLabel("" + t), c);
						}

					});
				}
			}
		}).start();
	}

	public ASFile getPath() {
		return path;
	}

	public void clear() {
		this.removeAll();
	}

	/**
	 * Dispatches by comparing the event source with the button fields from the latest rebuild.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.b_reload) {
			this.reload();
		} else if (e.getSource() == this.b_share_folder) {
			this.fbp.createShare(ASShare.TYPE_FOLDER);
		} else if (e.getSource() == this.b_create_employee_acl) {
			// The ACL dialog receives a copy of the current path.
			ASFile path_share = new ASFile(this.path);
			new ASModifyACLDialog(
					this.fbp.bi.getWindow(this.fbp),
					"Grant employees access to volume: " + path_share.toStringPath(),
					path_share,
					true);
			// Both the browser and this panel reload only when the dialog's static modified flag
			// says something changed.
			if (ASModifyACLDialog.modified()) {
				this.fbp.reload();
				this.reload();
			}
		} else if (e.getSource() == this.b_invite_admin) {
			new ASInviteDialog(this.fbp.bi.getWindow(this.fbp));
			// A non-null static result from the invite dialog means an admin was invited, which
			// triggers the same double reload.
			if (ASInviteDialog._result != null) {
				this.fbp.reload();
				this.reload();
			}
		}
	}

	/**
	 * Must run on the event thread; reload calls it through invokeLater with the fetched data and
	 * the saved expansion states.
	 */
	public void rebuild(
			ASShare volume,
			ArrayList<ASShare> shares,
			ArrayList<ASACL> collection_employees,
			ArrayList<JSONObject> admins,
			HashMap<String, Boolean> expand_states) {
		// Any location type other than 3 counts as browsing shares; in that mode the revoke, grant
		// and invite buttons are hidden or omitted.
		boolean browsing_shares = this.lp.type != 3;
		this.clear();

		ASPanel p_header = new ASPanel(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		// A gridheight of 0 is GridBagConstraints.REMAINDER; the gridwidth of 0 set before the
		// help button ends the header row there.
		c.gridheight = 0;
		c.insets.top = 5;
		ASLabel l_header;
		p_header.add(
				l_header = new ASLabel(
						"",
						ASGUI.COLOR_TEXT_INACTIVE),
				c);
		c.weightx = 100;
		p_header.add(new ASLabel(""), c);
		c.weightx = 1;
		this.b_reload = new ASButton(ASGUI.getMatIcon("sync"));
		this.b_reload.setRolloverIcon(ASGUI.getMatIconHover("sync"));
		this.b_reload.addActionListener(this);
		this.b_reload.setToolTipText("Refresh current folder [ CTRL/Cmd + R ]");
		this.b_reload.setBackground(ASGUI.COLOR_BACKGROUND);
		this.b_reload.setBackgroundHovered(ASGUI.COLOR_ACTION);
		b_reload.setBackgroundDisabled(ASGUI.COLOR_BACKGROUND);
		p_header.add(b_reload, c);
		c.gridwidth = 0;
		p_header.add(new ASHelpButton("file-sharing"), c);

		c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(1, 5, 1, 1);
		c.weightx = 100;
		// With gridwidth REMAINDER, every component added to this panel takes a full row, so the
		// sections stack vertically.
		c.gridwidth = 0;
		this.add(p_header, c);

		// Split sharing panels into two groups: focus and other. First
		// explicitly added on focus location
		ArrayList<ASACLsPanel> focus_panels = new ArrayList<ASACLsPanel>();
		ArrayList<ASPanel> sharing_panels = new ArrayList<ASPanel>();

		if (shares != null && shares.size() > 0) {
			for (ASShare share : shares) {
				boolean in_focus = false;
				boolean expanded = expand_states.containsKey(share.id);
				if (browsing_shares) {
					// User is browsing shared area - focus on share line
					in_focus = share.id.equalsIgnoreCase(path.share);
				} else {
					// User is browsing volume area - focus on sharing path line
					String share_path = share.path != null ? share.path : "";
					if (!share_path.startsWith("/"))
						share_path = "/" + share_path;
					String browsed_path = path.path != null ? path.path : "";
					if (!browsed_path.startsWith("/"))
						browsed_path = "/" + browsed_path;
					if (share_path.equalsIgnoreCase(browsed_path)) {
						in_focus = true;
					}
				}
				// A focused share panel is always expanded, whatever state was saved.
				expanded = in_focus || expanded;
				ASACLsPanel ap = new ASACLsPanel(this, share, in_focus, expanded);
				if (in_focus) {
					focus_panels.add(ap);
				} else {
					sharing_panels.add(ap);
				}
			}
		} else {
			// The blank set here is replaced below, because an empty share list leaves no focused
			// panels.
			l_header.setText("");
		}
		// The header names the focused shares in collection or share terms, or reads an italic,
		// greyed "Not shared" when nothing is focused.
		if (focus_panels.size() > 0) {
			l_header.setText(
					fbp.collectionSelected()
							? "Collection:"
							: "Shared as:");
		} else {
			// Nothing going on here yet
			l_header.setText("Not shared");
			l_header.setForeground(ASGUI.COLOR_TEXT_DISABLED);
			ASGUI.setComponentFont(l_header, null, Font.ITALIC, -1);
		}
		for (ASPanel focus_panel : focus_panels) {
			this.add(focus_panel, c);
		}

		b_share_folder = new ASButton(
				1,
				" Share folder",
				ASGUI.getMatIcon("shared_folder"),
				ASGUI.COLOR_ACTION);
		b_share_folder.setRolloverIcon(ASGUI.getMatIconHover("shared_folder"));
		b_share_folder.setTransparentBackground(false);
		b_share_folder.addActionListener(this);
		b_share_folder.setToolTipText("Share this folder with users");
		b_share_folder.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
		ASGUI.setComponentDimensions(b_share_folder, 60, 20);
		ASGUI.setComponentFont(b_share_folder, null, Font.PLAIN, -1);
		p_share_folder = ASGUI.createFormPanel(b_share_folder);
		this.add(p_share_folder, c);
		// The share-folder button shows when no share is focused, or for location type 3 with no
		// sub-path.
		if (focus_panels.size() == 0 || (this.lp.type == 3
				&& this.path.path == null)) {
			p_share_folder.setVisible(true);
		} else
			p_share_folder.setVisible(false);

		for (ASPanel sharing_panel : sharing_panels) {
			this.add(sharing_panel, c);
		}

		// The employee and administrator sections are built only when an admin list was supplied.
		if (admins != null) {
			// Add employees and admins info panel
			c.insets.top = 15;
			c.insets.bottom = 5;
			// Volume mode lists the volume's real ACLs; collection mode lists the synthesised
			// employee ACLs, since volume is null there.
			ArrayList<ASACL> employee_acls = volume != null
					? volume.acls
					: collection_employees;
			this.add(
					ASGUI.createSplitPanel(
							this.l_emps = new ASLabel(
									"Employees with access to volume",
									ASGUI.getMatIcon("keyboard_arrow_right"),
									ASGUI.COLOR_TEXT_DISABLED),
							this.l_emp_count = new ASLabel(
									"" + employee_acls.size(),
									ASGUI.COLOR_TEXT_DISABLED)),
					c);
			ASGUI.setComponentFont(l_emps, null, -1, -1);
			ASGUI.setComponentFont(l_emp_count, null, -1, -1);
			// Clicking the header flips the flag, and updateAccessInfoPanel re-applies the icon,
			// colour and visibility.
			l_emps.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					show_employees = !show_employees;
					updateAccessInfoPanel();
				}
			});

			p_emps = new ASPanel(new GridBagLayout());
			GridBagConstraints c_emps = ASGUI.createDefaultGridbagconstraints();
			c_emps.gridwidth = 0;
			c_emps.weightx = 100;

			for (ASACL acl : employee_acls) {
				// Copied to a final local so the revoke listener can use it in its confirmation
				// text.
				final String user_code = acl.entity_hr;
				GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
				c2.gridheight = 0;
				c2.weightx = 100;
				ASPanel p_user = new ASPanel(new GridBagLayout());
				p_user.setOpaque(true);
				p_user.setRounded(true);
				p_user.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				ASGUI.setComponentDimensions(p_user, p_user.getPreferredSize().width, 24);
				final ASLabel l = new ASLabel(
						user_code,
						ASGUI.getMatIcon("person", ASGUI.COLOR_TEXT_ACTIVE, 16),
						ASGUI.COLOR_TEXT_ACTIVE);
				// A disabled ACL status adds a warning "block" icon next to the name; otherwise no
				// badge is passed.
				p_user
						.add(
								new ASCopyToClipboardPanel(
										l,
										acl.status != null
												&& acl.status.equalsIgnoreCase("disabled")
														? new ASLabel(
																ASGUI.getMatIcon(
																		"block",
																		ASGUI.COLOR_WARNING,
																		12))
														: null),
								c2);
				ASGUI.setComponentFont(l, null, -1, -1);
				c2.gridwidth = 0;
				c2.weightx = 1;
				ASButton b_remove = new ASButton(ASGUI.getMatIcon(
						"delete",
						ASGUI.COLOR_TEXT_INACTIVE,
						12));
				b_remove.setTransparentBackground(true);
				b_remove.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Only the first option (result 0) goes on to send a DELETE for this ACL's
						// id.
						if (ASOptionPane.showConfirmDialog(
								fbp.bi.getWindow(fbp),
								"Really REVOKE employee '"
										+ user_code
										+ "' access to volume '"
										+ lp.getLocationPanelName() + "'?") == 0) {
							JSONObject d = new JSONObject();
							JSONObject response = ASCommon
									.eventDELETE("/acl/delete", d, acl.id);
							ASCommon.debug("Delete ACL entry response: " + response
									.toString());
							// On success the browser is reloaded; the error text is built from the
							// response's message field.
							if (ASGUI.checkResponse(
									response,
									"Could not delete ACL! Details: "
											+ (String) response.get("message"),
									"Delete ACL entry")) {
								ASOptionPane.showMessageDialog(
										fbp.bi.getWindow(fbp),
										"ACL entry were successfully deleted!",
										"Delete ACL entry",
										1);
								fbp.reload();
							}
						}
					}
				});
				// Revoking is offered only when browsing a volume, not a shared area.
				b_remove.setVisible(!browsing_shares);
				p_user.add(b_remove, c2);
				p_emps.add(p_user, c_emps);
			}
			if (!browsing_shares) {
				this.b_create_employee_acl = new ASButton(
						1,
						"Grant employee access",
						ASGUI.getMatIcon("add"));
				this.b_create_employee_acl.setRolloverIcon(ASGUI.getMatIconHover("add"));
				this.b_create_employee_acl.addActionListener(this);
				this.b_create_employee_acl.setToolTipText("Give employee access to the volume");
				this.b_create_employee_acl.setBackground(ASGUI.COLOR_ACTION);
				this.b_create_employee_acl.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
				ASGUI.setComponentFont(b_create_employee_acl, null, Font.PLAIN, -1);
				ASGUI
						.setComponentDimensions(
								b_create_employee_acl,
								32,
								b_create_employee_acl.getPreferredSize().height);
				this.p_emps.add(this.b_create_employee_acl, c_emps);
			}
			c.insets.top = 5;
			c.insets.bottom = 1;
			// Both lists start hidden after each rebuild, whatever the show flags hold, until a
			// header click applies them.
			p_emps.setVisible(false);
			this.add(p_emps, c);

			c.insets.top = 15;
			this.add(
					ASGUI.createSplitPanel(
							this.l_admins = new ASLabel(
									"Administrators, having full access",
									ASGUI.getMatIcon("keyboard_arrow_right"),
									ASGUI.COLOR_TEXT_DISABLED),
							this.l_admin_count = new ASLabel(
									"" + admins.size(),
									ASGUI.COLOR_TEXT_DISABLED)),
					c);
			ASGUI.setComponentFont(l_admins, null, -1, -1);
			ASGUI.setComponentFont(l_admin_count, null, -1, -1);
			l_admins.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					show_admins = !show_admins;
					updateAccessInfoPanel();
				}
			});

			p_admins = new ASPanel(new GridBagLayout());
			GridBagConstraints c_admins = ASGUI.createDefaultGridbagconstraints();
			c_admins.gridwidth = 0;
			c_admins.weightx = 100;
			// Admin rows have no remove button; gridwidth REMAINDER lets the name panel fill the
			// row.
			for (JSONObject admin_data : admins) {
				String user_code = ASUtil.jsonGetString(admin_data, "code");
				String status = ASUtil.jsonGetString(admin_data, "status");
				ASPanel p_user = new ASPanel(new GridBagLayout());
				p_user.setOpaque(true);
				p_user.setRounded(true);
				p_user.setBackground(ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
				ASGUI.setComponentDimensions(p_user, p_user.getPreferredSize().width, 24);
				GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
				c2.gridheight = 0;
				c2.gridwidth = 0;
				c2.weightx = 100;
				c2.insets.top = 2;

				final ASLabel l = new ASLabel(
						user_code,
						ASGUI.getMatIcon("person", ASGUI.COLOR_TEXT_ACTIVE, 16),
						ASGUI.COLOR_TEXT_ACTIVE);
				p_user.add(
						new ASCopyToClipboardPanel(
								l,
								status != null
										&& status.equalsIgnoreCase("disabled")
												? new ASLabel(
														ASGUI.getMatIcon(
																"block",
																ASGUI.COLOR_WARNING,
																12))
												: null),
						c2);
				ASGUI.setComponentFont(l, null, -1, -1);

				p_admins.add(p_user, c_admins);
			}
			// The invite button is added only outside shared areas.
			if (!browsing_shares) {
				this.b_invite_admin = new ASButton(
						1,
						"Invite administrator",
						ASGUI.getMatIcon("add"));
				this.b_invite_admin.setRolloverIcon(ASGUI.getMatIconHover("folder_shared"));
				this.b_invite_admin.addActionListener(this);
				this.b_invite_admin.setToolTipText("Give employee access to the volume");
				this.b_invite_admin.setBackground(ASGUI.COLOR_ACTION);
				this.b_invite_admin.setBackgroundHovered(ASGUI.COLOR_ACTION_HOVER);
				ASGUI.setComponentFont(b_invite_admin, null, Font.PLAIN, -1);
				ASGUI
						.setComponentDimensions(
								b_invite_admin,
								32,
								b_invite_admin.getPreferredSize().height);
				this.p_admins.add(this.b_invite_admin, c_admins);
			}
			c.insets.top = 5;
			c.insets.bottom = 1;
			p_admins.setVisible(false);
			this.add(p_admins, c);
		}

		// A trailing label with large weighty absorbs the spare height, keeping the rows packed at
		// the top.
		c.gridheight = 0;
		c.weighty = 100;
		this.add(new ASLabel(), c);
		// Layout and paint are refreshed after the children are replaced.
		this.invalidate();
		this.repaint();
	}

	/**
	 * Relies on the labels and list panels created by rebuild; it is reached only from header
	 * listeners added there, so those fields are already set.
	 */
	private void updateAccessInfoPanel() {
		this.l_emps.setIcon(
				ASGUI
						.getMatIcon(show_employees
								? "keyboard_arrow_down"
								: "keyboard_arrow_right"));
		this.l_emps.setForeground(
				show_employees ? ASGUI.COLOR_TEXT : ASGUI.COLOR_TEXT_DISABLED);
		this.p_emps.setVisible(show_employees);

		this.l_admins.setIcon(
				ASGUI.getMatIcon(
						show_admins
								? "keyboard_arrow_down"
								: "keyboard_arrow_right"));
		this.l_admins.setForeground(
				show_admins ? ASGUI.COLOR_TEXT : ASGUI.COLOR_TEXT_DISABLED);
		this.p_admins.setVisible(show_admins);
	}
}
