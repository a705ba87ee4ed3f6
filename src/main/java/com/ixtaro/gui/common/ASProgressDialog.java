package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal dialog showing a text and a progress bar while a task runs on a
 * background thread. The task reaches the dialog through
 * {@link #getProgressDialog()} to report progress and to check whether the
 * user cancelled. Without a task the dialog just shows the text until hidden.
 */
public class ASProgressDialog extends ASDialog implements ActionListener {

	private static final long serialVersionUID = 3390516804716227861L;

	/** True while a progress dialog is shown; message boxes then use it as parent. */
	public static boolean _showing_progress = false;

	private static ASProgressDialog _pd;

	private Runnable task;
	private volatile boolean cancelled;
	private boolean started;

	ASLabel l_text;
	ASProgressBar pb;
	ASButton b_cancel;

	public ASProgressDialog(Window owner, Runnable task, String text) {
		this(owner, task, text, true, -1);
	}

	public ASProgressDialog(Window owner, Runnable task, String text, boolean cancellable) {
		this(owner, task, text, cancellable, -1);
	}

	public ASProgressDialog(Window owner, Runnable task, String text, int width) {
		this(owner, task, text, true, width);
	}

	public ASProgressDialog(Window owner, Runnable task, String text, boolean cancellable, int width) {
		super(owner, text);
		this.task = task;
		this.cancelled = false;
		this.started = false;

		setModal(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				start();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				if (ASProgressDialog.this.task == null) {
					conditionalHide(ASProgressDialog.this);
				} else if (b_cancel.isVisible()) {
					b_cancel.doClick();
				}
			}
		});

		ASPanel p_content = ASDialog.createContentPanel(getContentPane());
		GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 100;
		wd = ASWindowDecoration.apply(this, p_content, c);

		c.insets = new Insets(20, 20, 5, 20);
		p_content.add(l_text = new ASLabel(text, ASGUI.getSpinnerIcon(), SwingConstants.LEFT), c);

		c.insets = new Insets(5, 20, 5, 20);
		pb = new ASProgressBar(0, 100);
		pb.setIndeterminate(true);
		pb.setStringPainted(false);
		p_content.add(pb, c);
		pb.setVisible(task != null);

		c.weighty = 100;
		p_content.add(new ASLabel(""), c);

		JPanel p_buttons = new ASPanel();
		b_cancel = new ASButton("Cancel", ASGUI.COLOR_CANCEL);
		ASGUI.setComponentDimensions(b_cancel, 100, 26);
		b_cancel.addActionListener(this);
		b_cancel.setVisible(task != null && cancellable);
		p_buttons.add(b_cancel);
		c.weighty = 1;
		c.insets = new Insets(2, 5, 5, 5);
		c.gridheight = GridBagConstraints.REMAINDER;
		p_content.add(p_buttons, c);

		_pd = this;
		_showing_progress = true;
		placeAndShow(width > 0 ? width : 450, task != null ? 170 : 130, false);
	}

	@Override
	protected boolean isProgressDialog() {
		return true;
	}

	/**
	 * @return The progress dialog shown most recently, null once its task ended.
	 */
	public static ASProgressDialog getProgressDialog() {
		return _pd;
	}

	/**
	 * Hide the current progress dialog; when a dialog is given, only if it is the
	 * current one.
	 */
	public static void conditionalHide(ASProgressDialog pd) {
		final ASProgressDialog current = _pd;
		if (current == null || (pd != null && pd != current)) {
			return;
		}
		_showing_progress = false;
		if (current.task == null) {
			_pd = null;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				current.setVisible(false);
				current.dispose();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					l_text.setText(text);
				}
			}
		});
	}

	/**
	 * @param percent Progress 0-100
	 */
	public void setProgress(final double percent) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				pb.setIndeterminate(false);
				pb.setValue((int) Math.round(Math.max(0, Math.min(100, percent))));
			}
		});
	}

	private void start() {
		if (started || task == null) {
			return;
		}
		started = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					finish();
				}
			}
		}, "ASProgressDialog").start();
	}

	private void finish() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (_pd == ASProgressDialog.this) {
					_pd = null;
					_showing_progress = false;
				}
				setVisible(false);
				dispose();
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == b_cancel) {
			cancelled = true;
			b_cancel.setEnabled(false);
			l_text.setText("Cancelling...");
		}
	}

}
