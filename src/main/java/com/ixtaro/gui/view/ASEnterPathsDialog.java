package com.ixtaro.gui.view;

import com.ixtaro.common.ASFile;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextArea;
import com.ixtaro.gui.common.ASWindowDecoration;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

/**
 * Lets the user type or paste a list of paths to import in the work view, one
 * per line: local paths, paths on share/volume form (share=code/path) or
 * paths relative to the folder being browsed. The files are read with
 * {@link #getResult()}, null when cancelled.
 */
public class ASEnterPathsDialog extends ASDialog implements KeyListener, ActionListener {

	private static final long serialVersionUID = 8153642977105436120L;

	private static ArrayList<ASFile> _result;

	private ASFile path;
	ASTextArea ta_paths;
	ASButton b_import;
	ASButton b_cancel;

	/**
	 * @param mode Work view mode (ASWorkView.MODE_*)
	 * @param path Folder being browsed, relative paths are resolved against it (may be null)
	 */
	public ASEnterPathsDialog(int mode, ASFile path) {
		super(ASWindow.getWindow(), "Import file list");
		this.path = path;
		_result = null;

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c);

		boolean local = mode == ASWorkView.MODE_UPLOAD || mode == ASWorkView.MODE_PUBLISH;
		String hint = local ? "Enter local paths of the files to " + (mode == ASWorkView.MODE_UPLOAD ? "upload" : "publish") + ", one per line"
				: "Enter paths on share/volume form (share=&lt;code&gt;/path), one per line";
		if (path != null) {
			hint += ", or relative to " + path.toStringHR();
		}
		c.insets = new Insets(15, 10, 5, 10);
		p_content.add(new ASLabel("<html>" + hint + ":</html>"), c);

		ta_paths = new ASTextArea();
		ta_paths.setMargin(new Insets(2, 5, 2, 5));
		ASGUI.setComponentFont(ta_paths, ASGUI.getFontName(ASGUI.FONT_FIXED), -1, 0);
		ta_paths.addKeyListener(this);
		c.weighty = 100;
		c.insets = new Insets(5, 10, 5, 10);
		p_content.add(new ASScrollPane(ta_paths, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);

		JPanel p_buttons = new ASPanel();
		b_import = new ASButton("Import", ASGUI.getMatIcon("input"));
		b_import.setBackground(ASGUI.COLOR_OK);
		ASGUI.setComponentDimensions(b_import, 125, 30);
		b_import.addActionListener(this);
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		ASGUI.setComponentDimensions(b_cancel, 125, 30);
		b_cancel.addActionListener(this);
		p_buttons.add(b_import);
		p_buttons.add(b_cancel);

		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.insets = new Insets(5, 10, 5, 10);
		p_content.add(p_buttons, c);

		placeAndShow(700, 450, true);
	}

	/**
	 * @return The files entered in the last dialog, null if cancelled.
	 */
	public static ArrayList<ASFile> getResult() {
		return _result;
	}

	/**
	 * Resolve one entered path, null if it names an unknown share or volume.
	 */
	private ASFile resolve(String s) {
		ASFile file = ASFile.parse(s);
		if (file == null || file.isRemote()) {
			return file;
		}
		File f = new File(s);
		if (f.isAbsolute() || path == null) {
			return new ASFile(f);
		}
		if (path.isLocal()) {
			return new ASFile(new File(path.getAbsolutePath(), s));
		}
		// Relative to the remote folder browsed
		file = new ASFile(path);
		file.path_abs = null;
		file.path = (path.path != null && path.path.length() > 0 ? path.path + "/" : "") + s.replace("\\", "/");
		return file;
	}

	@Override
	protected boolean isProgressDialog() {
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			b_cancel.doClick();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_import) {
			ArrayList<ASFile> result = new ArrayList<ASFile>();
			String unknown = "";
			for (String line : ta_paths.getText().split("\n")) {
				String s = line.trim();
				if (s.length() == 0) {
					continue;
				}
				ASFile file = resolve(s);
				if (file == null) {
					unknown += s + "\n";
				} else {
					result.add(file);
				}
			}
			if (unknown.length() > 0) {
				ASOptionPane.showMessageDialog(this, "Unknown share or volume:\n\n" + unknown, "Import", JOptionPane.WARNING_MESSAGE);
				return;
			}
			_result = result;
		}
		setVisible(false);
		dispose();
	}

}
