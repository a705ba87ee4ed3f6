/*
 * Modal, undecorated dialog asking whether to start a transfer to the given destination, with a
 * countdown that submits on its own after TIMEOUT_S seconds. A background thread waits until the
 * dialog is visible, then once per second increments autostart_timeout and posts a progress-bar
 * and button-label update to the Swing event thread. The thread ends as soon as the dialog is
 * hidden. Each button hides and disposes the dialog, and keyPressed maps Enter and Escape to the
 * two buttons.
 */
package com.ixtaro.gui.view;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASProgressBar;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.view.common.ASView;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ASAutoStartDialog extends ASDialog implements ActionListener, KeyListener {
    /** Generated serial version UID **/
    private static final long serialVersionUID = 6493754372543691027L;
    /**
     * Seconds until auto-submit, and also the divisor that turns elapsed seconds into a progress
     * percentage.
     */
    private static final int TIMEOUT_S = 10;
    ASButton b_autostart, b_review;
    ASProgressBar pb_autostart;
    /**
     * Points to this dialog; the countdown thread polls its visibility through this field.
     */
    ASAutoStartDialog auto_start_dialog;
    /**
     * Elapsed whole seconds, written by the countdown thread and read by the runnables it posts to
     * the event thread.
     */
    int autostart_timeout;
    ASView svp;

    public ASAutoStartDialog(String str_dest, final ASView svp) {
        super(ASWindow.getWindow());
        this.svp = svp;
        auto_start_dialog = this;
        removeDecorations();
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(10, 20, 10, 20);
        c.weightx = 100;
        c.gridwidth = GridBagConstraints.REMAINDER;
        ASTextPane tp_title;
        getContentPane().add(
            tp_title = new ASTextPane("<html><center>Autostart transfer to the following destination?</center></html>"), c);
        tp_title.setBorder(null);
        ASTextPane tp_dest;
        getContentPane().add(tp_dest = new ASTextPane("<html><h3><center>" + str_dest + "</center></h3></html>"), c);

        tp_dest.setBorder(null);
        c.weighty = 100;
        // This empty label takes the vertical slack, pushing the buttons and progress bar toward
        // the bottom.
        getContentPane().add(new JLabel(), c);
        {
            JPanel p_buttons = new ASPanel(new FlowLayout());
            b_autostart = new ASButton("Yes - submit!", ASGUI.COLOR_OK);
            b_autostart.addActionListener(this);
            b_autostart.setRounded(true);
            ASGUI.setComponentDimensions(b_autostart, 200, 30);
            b_autostart.setRequestFocusEnabled(false);
            b_review = new ASButton("No, I want to review", ASGUI.COLOR_ACTION);
            b_review.addActionListener(this);
            b_review.setRounded(true);
            ASGUI.setComponentDimensions(b_review, 200, 30);
            b_review.setRequestFocusEnabled(false);
            // On macOS the review button is added first, so the submit button ends up on the
            // right.
            if (ASUtil.isMac()) {
                p_buttons.add(b_review);
                p_buttons.add(b_autostart);
            } else {
                p_buttons.add(b_autostart);
                p_buttons.add(b_review);
            }
            c.weighty = 1;
            getContentPane().add(p_buttons, c);

        }
        {
            // A gridheight of 0 is REMAINDER, so the bar takes the last row. Zero insets let it
            // run edge to edge.
            c.gridheight = 0;
            c.insets = new Insets(0, 0, 0, 0);
            getContentPane().add(pb_autostart = new ASProgressBar(0, 100), c);
            pb_autostart.setForeground(ASGUI.COLOR_DONE);
            pb_autostart.setValue(0);
            pb_autostart.setRequestFocusEnabled(false);
            pb_autostart.setFocusable(false);
            // The thread starts before the dialog is shown, which is why the first loop polls
            // every 50 ms until isVisible turns true.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ASCommon.debug("ASAutoStartDialog#run(); Thread");
                    autostart_timeout = 0;
                    while (!auto_start_dialog.isVisible()) {
                        // Wait until visible...
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            ASCommon.warning(e);
                        }
                    }
                    while (auto_start_dialog.isVisible()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            ASCommon.warning(e);
                        }
                        // Checked again after the sleep so that no tick is counted or posted once
                        // the dialog has closed.
                        if (!auto_start_dialog.isVisible()) {
                            break;
                        }
                        autostart_timeout++;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                ASCommon.debug("ASAutoStartDialog#run(); invokeAndWait");
                                // Multiplying before dividing keeps integer precision: after 3
                                // ticks, 100 * 3 / 10 = 30, and at tick 10 the bar reaches 100.
                                pb_autostart.setValue(100 * autostart_timeout / TIMEOUT_S);
                                b_autostart.setText("Submit(" + autostart_timeout + ")");
                                // Visibility is checked again on the event thread because the user
                                // may close the dialog between posting and running. doClick then
                                // fires actionPerformed just as a real click would.
                                if (autostart_timeout == TIMEOUT_S && auto_start_dialog.isVisible()) {
                                    b_autostart.doClick();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
        // Modality is set before placeAndShow, so it applies when the dialog appears.
        this.setModal(true);
        placeAndShow(620, 180, false, true);
    }

    @Override
    protected boolean isProgressDialog() {
        return false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            b_autostart.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            b_review.doClick();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Hiding the dialog in either branch also ends the countdown thread's loop.
        if (e.getSource() == b_autostart) {
            this.setVisible(false);
            this.dispose();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                }
            });
        } else if (e.getSource() == b_review) {
            this.setVisible(false);
            this.dispose();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

}
