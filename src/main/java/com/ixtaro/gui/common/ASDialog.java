/*
 * Provides a base dialog that every constructor attaches to the given owner, or to the main window
 * when the owner is null. setupASDialog runs in each constructor to set the background, optionally
 * hide a showing progress dialog, and bring the dialog to the front when it opens. placeAndShow
 * sizes the dialog, centers it, and shows it. setVisible shades the main window while a dialog is
 * being shown. An optional window decoration in wd receives title changes and close requests.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JRootPane;

/**
 * Base dialog that falls back to the main window as owner when none is given,
 * centers itself over the main window (or the screen) and shades the main
 * window while shown.
 *
 * <p>
 * Subclasses implement {@link #isProgressDialog()}; when it returns true, a
 * showing progress dialog is hidden on creation.
 */
abstract public class ASDialog extends JDialog {

	private static final long serialVersionUID = -7912364722381892305L;

	/**
	 * Set by subclasses that apply a custom decoration; null otherwise.
	 */
	protected ASWindowDecoration wd;

	/** Whether this dialog is a progress dialog. */
	protected abstract boolean isProgressDialog();

	/**
	 * Uses JDialog's single-owner constructor, which creates a modeless dialog, unlike the other
	 * owner-taking constructors here, which default to application-modal.
	 */
	public ASDialog() {
		super(ASWindow.getWindow());
		this.setupASDialog();
	}

	public ASDialog(Frame owner) {
		super(owner != null ? owner : ASWindow.getWindow(),
				ModalityType.APPLICATION_MODAL);
		this.setupASDialog();
	}

	public ASDialog(Dialog owner) {
		super(owner != null ? owner : ASWindow.getWindow(),
				ModalityType.APPLICATION_MODAL);
		this.setupASDialog();
	}

	public ASDialog(Window owner) {
		super(owner != null ? owner : ASWindow.getWindow(),
				ModalityType.APPLICATION_MODAL);
		this.setupASDialog();
	}

	public ASDialog(Frame owner, boolean modal) {
		super(
				owner != null ? owner : ASWindow.getWindow(),
						modal ? ModalityType.APPLICATION_MODAL
								: ModalityType.MODELESS);
		this.setupASDialog();
	}

	public ASDialog(Frame owner, String title) {
		super(owner != null ? owner : ASWindow.getWindow(), title,
				ModalityType.APPLICATION_MODAL);
		this.setupASDialog();
	}

	public ASDialog(Dialog owner, boolean modal) {
		super(
				owner != null ? owner : ASWindow.getWindow(),
						modal ? ModalityType.APPLICATION_MODAL
								: ModalityType.MODELESS);
		this.setupASDialog();
	}

	public ASDialog(Dialog owner, String title) {
		super(owner != null ? owner : ASWindow.getWindow(), title,
				ModalityType.APPLICATION_MODAL);
		this.setupASDialog();
	}

	public ASDialog(Window owner, ModalityType modalityType) {
		super(owner != null ? owner : ASWindow.getWindow(), modalityType);
		this.setupASDialog();
	}

	public ASDialog(Window owner, String title) {
		super(owner != null ? owner : ASWindow.getWindow(), title,
				ModalityType.APPLICATION_MODAL);
		this.setupASDialog();
	}

	public ASDialog(Frame owner, String title, boolean modal) {
		super(owner != null ? owner : ASWindow.getWindow(), title,
				modal ? ModalityType.APPLICATION_MODAL
						: ModalityType.MODELESS);
		this.setupASDialog();
	}

	public ASDialog(Dialog owner, String title, boolean modal) {
		super(owner != null ? owner : ASWindow.getWindow(), title,
				modal ? ModalityType.APPLICATION_MODAL
						: ModalityType.MODELESS);
		this.setupASDialog();
	}

	public ASDialog(Window owner, String title, ModalityType modalityType) {
		super(owner != null ? owner : ASWindow.getWindow(), title, modalityType);
		this.setupASDialog();
	}

	public ASDialog(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner != null ? owner : ASWindow.getWindow(), title,
				modal ? ModalityType.APPLICATION_MODAL
						: ModalityType.MODELESS,
						gc);
		this.setupASDialog();
	}

	public ASDialog(Dialog owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner != null ? owner : ASWindow.getWindow(), title,
				modal ? ModalityType.APPLICATION_MODAL
						: ModalityType.MODELESS,
						gc);
		this.setupASDialog();
	}

	public ASDialog(Window owner, String title, ModalityType modalityType,
			GraphicsConfiguration gc) {
		super(owner != null ? owner : ASWindow.getWindow(), title, modalityType,
				gc);
		this.setupASDialog();
	}

	/**
	 * isProgressDialog is called here, during the superclass constructor, before subclass field
	 * initializers run, so overrides must not depend on instance fields.
	 */
	private void setupASDialog() {
		this.getContentPane().setBackground(ASGUI.COLOR_BACKGROUND);
		if (this.isProgressDialog()) {
			ASProgressDialog.conditionalHide(null);
		}
		this.addWindowListener(new WindowAdapter() {
			// Raises the dialog once it is first opened so it is not left behind its owner.
			public void windowOpened(WindowEvent e) {
				ASDialog.this.toFront();
			}
		});

	}

	/**
	 * setUndecorated throws if the dialog is already displayable, so this must be called before
	 * the dialog is packed or shown.
	 */
	public void removeDecorations(){
		this.setUndecorated(true);
		this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		if(!ASUtil.isMac()){
			this.getRootPane().setBorder(new ASThinRaisedBorder());
		}
	}
	
	public void placeAndShow(int w_abs, int h_abs, boolean resizable) {
		this.placeAndShow(w_abs, h_abs, resizable, true);
	}

	/**
	 * Non-positive sizes fall back to 400 by 250. With a main window at x=100 and width 1000, a
	 * 300 px dialog gets x = 100 + (1000 - 300) / 2 = 450, which centers it. Without a main
	 * window, the dialog is centered on the screen instead.
	 */
	public void placeAndShow(int w_abs, int h_abs, boolean resizable,
			boolean set_visible) {
		if (w_abs <= 0) {
			w_abs = 400;
		}
		if (h_abs <= 0) {
			h_abs = 250;
		}
		super.setSize(w_abs, h_abs);
		int cx = 0;
		int cy = 0;
		int x;
		int y;

		if (ASWindow.getWindow() != null) {
			x = ASWindow.getWindow().getLocation().x
					+ (ASWindow.getWindow().getWidth() - w_abs) / 2;
			y = ASWindow.getWindow().getLocation().y
					+ (ASWindow.getWindow().getHeight() - h_abs) / 2;
			super.setLocation(x, y);
		} else {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			int max_width = (int) d.getWidth();
			int max_height = (int) d.getHeight();
			cx = (int) ((d.getWidth() - w_abs) / 2d);
			cy = (int) ((d.getHeight() - h_abs) / 2d);
			super.setLocation(Math.min(max_width - 20, cx),
					Math.min(max_height - 20, cy));
		}
		this.setResizable(resizable);
		if (set_visible) {
			this.toFront();
			this.setVisible(true);
		}
	}

    @Override
    public void setVisible(boolean visible) {
        // The shade state is read before showing, so only a call that shaded the window removes
        // the shade, and an existing shade is left in place.
        boolean is_shaded = ASWindow.getWindow()!=null && ASWindow.getWindow().isShaded();
        if(ASWindow.getWindow()!=null && visible) {
            if(!is_shaded) ASWindow.getWindow().shade(true);
        }
        // For a modal dialog this blocks until the dialog is hidden, so the shade stays on while
        // the dialog is open.
        super.setVisible(visible);
        if(ASWindow.getWindow()!=null && visible) {
            if(!is_shaded) ASWindow.getWindow().shade(false);
        }
    }
	
	@Override
	public void setTitle(String title){
		super.setTitle(title);
		// Keeps a custom decoration's title bar in step with the native title.
		if(this.wd != null){
			this.wd.setTitle(title);
		}
	}
	
	/**
	 * Gives the content pane a single panel that fills it in both directions, with a 2 px border
	 * on the left, right and bottom and none on top, and returns that panel for callers to fill.
	 */
	public static ASPanel createContentPanel(Container content_pane){
		content_pane.setLayout(new GridBagLayout());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 100;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		c.weighty = 100;
		ASPanel p = new ASPanel(new GridBagLayout());
		c.gridheight = GridBagConstraints.REMAINDER;
		content_pane.add(p, c);
		p.setBorder(BorderFactory.createMatteBorder(0, 2, 2, 2,
				ASGUI.COLOR_BACKGROUND_WINDOW));
		return p;
	}
	
	/**
	 * Requires wd to have been set, for example through ASWindowDecoration.apply; closing goes
	 * through the decoration rather than dispose.
	 */
	public void closeDialog(){
		wd.close();
	}
	
    public ASDialog getASDialog() {
        return this;
    }

	
}
