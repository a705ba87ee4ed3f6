/*
 * Tabbed pane drawn by ASTabbedPaneUI that handles its own mouse and resize events. When built
 * with an ASTabListener, it draws four window buttons at the top right, tracks which one the
 * pointer is over in mouseMoved, and on mouse release forwards that button to the listener. With
 * tab closing enabled, a release on a tab's right-edge strip reports that tab to onTabClosed
 * instead of removing it. It also holds per-index trailing titles for the UI to draw, and on
 * resize notifies tab contents that implement ASTabbedPaneComponent.
 */
package com.ixtaro.gui.common;

import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

/**
 * AS styled Tabbed Pane.
 */
public class ASTabbedPane extends JTabbedPane implements MouseMotionListener, MouseListener, ComponentListener {
    private static final long serialVersionUID = -4353970290861288459L;

    // Self reference, passed on to listeners and borders.
    ASTabbedPane tp = this;

    /**
     * Receives window-button and tab-close events; it is null after the no-argument constructor,
     * which also leaves window buttons disabled.
     */
    ASTabListener tpl;

    // Set to true to allow closing tabs by clicking their right edge.
    protected boolean enable_tab_close;

    /**
     * Extra text drawn after a tab's title, keyed by tab index and read by ASTabbedPaneUI through
     * getTrailingTextAt.
     */
    private HashMap<Integer, String> trailing_titles;
    /**
     * One color shared by all trailing titles, replaced on each setTrailingTitleAt call with
     * non-null text.
     */
    private Color trailing_fg;

    public static final int WB_MINIMIZE = 0;
    public static final int WB_RESTORE = 1;
    public static final int WB_MAXIMIZE = 2;
    public static final int WB_CLOSE = 3;
    public static final int NUM_WINDOW_BUTTONS = 4;

    public static final String[] WB_NAMES = new String[] {"minimize", "restore", "maximize", "close"};

    /**
     * x is the button's left edge measured back from the pane's right edge, y its top, and inside
     * records whether the pointer was over it at the last mouse move.
     */
    class WindowButton {

        static final int WIDTH = 13;
        static final int HEIGHT = 13;

        public int x;
        public int y;
        String name;
        public boolean inside, enabled;

        public WindowButton(int x, int y, String name) {
            this.x = x;
            this.y = y;
            this.name = name;
            this.inside = false;
            this.enabled = true;
        }

        public void paintComponent(Graphics g, int width) {
            Border b = null;
            if (enabled && inside)
                b = new ASThinRaisedBorder();
            else
                b = BorderFactory.createEmptyBorder(1, 1, 1, 1);
            // The border extends one pixel beyond the 13x13 hit area on each side, hence the -1
            // offsets and +2 sizes; a button that is not hovered gets an empty border, so nothing
            // shows.
            b.paintBorder(tp, g, width - x - 1, y - 1, WIDTH + 2, HEIGHT + 2);
        }
    }

    protected boolean enable_window_buttons;

    WindowButton[] wbs;

    public ASTabbedPane() {
        this(null);
    }

    public ASTabbedPane(ASTabListener tpl) {

        this.tpl = tpl;

        enable_tab_close = false;

        trailing_titles = new HashMap<Integer, String>();

        this.addComponentListener(this);

        wbs = new WindowButton[NUM_WINDOW_BUTTONS];
        if (tpl != null) {

            // The loop below places buttons at x = 63, 48, 33, 18 from the right edge, 15 px apart
            // (13 px plus a 2 px gap), so close ends up nearest the edge.
            this.enable_window_buttons = true;

            // Buttons are positioned by their distance from the right edge
            for (int x = 63, idx = 0; idx < NUM_WINDOW_BUTTONS; x -= (ASTabbedPane.WindowButton.WIDTH + 2), idx++)
                wbs[idx] = new WindowButton(x, 3, WB_NAMES[idx]);

        } else {

            this.enable_window_buttons = false;

        }

        setBorder(BorderFactory.createEmptyBorder());
        setForeground(ASGUI.COLOR_TEXT);
        // The UI reads trailing titles and the tab-close flag back from this pane when sizing and
        // painting tabs.
        setUI(new ASTabbedPaneUI(this));

        addMouseListener(this);
        addMouseMotionListener(this);

    }

    public boolean isTabCloseEnabled() {
        return enable_tab_close;
    }

    public void setTabCloseEnabled(boolean b) {
        this.enable_tab_close = b;
    }

    public void setEnableTabButtons(boolean b) {
        this.enable_window_buttons = b;
    }

    public String getTrailingTextAt(int idx) {
        if (trailing_titles.containsKey(idx))
            return trailing_titles.get(idx);
        return null;
    }

    /**
     * Non-null text stores the entry and repaints; null removes the entry for that index without
     * repainting and leaves the shared color unchanged.
     */
    public void setTrailingTitleAt(int idx, String s, Color fg) {
        if (s != null) {
            trailing_titles.put(idx, s);
            this.trailing_fg = fg;
            this.invalidate();
            this.repaint();
        } else if (trailing_titles.containsKey(idx))
            trailing_titles.remove(idx);
    }

    public Color getTrailingTitleForeground() {
        return this.trailing_fg;
    }

    /**
     * Casts each tab's component to ASScrollPane and removes only the first tab whose component
     * equals the argument; if none matches, nothing happens.
     */
    public void remove(ASScrollPane sp_remove) {
        ASScrollPane sp;
        for (int idx = 0; idx < this.getComponentCount(); idx++) {
            sp = (ASScrollPane) this.getComponentAt(idx);
            if (sp.equals(sp_remove)) {
                this.remove(idx);
                return;
            }
        }
    }

    public void restore() {
        if (this.enable_window_buttons)
            this.tpl.onRestore();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (this.enable_window_buttons) {
            for (WindowButton wb : wbs) {
                wb.paintComponent(g, this.getWidth());
            }
        }
    }

    /**** MOUSE ****/

    @Override
    public void mouseDragged(MouseEvent me) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {

        if (this.enable_window_buttons) {
            for (int idx = 0; idx < wbs.length; idx++) {
                boolean b_inside_last = wbs[idx].inside;
                // Converts the right-edge offset to pane coordinates; e.g. in a 500 px wide pane
                // the close button (x = 18) is hit from x = 482 and y = 3 across 13 px each way.
                if (new Rectangle(
                    this.getWidth() - wbs[idx].x,
                    wbs[idx].y,
                    WindowButton.WIDTH,
                    WindowButton.HEIGHT)
                    .contains(e.getPoint())) {
                    if (!wbs[idx].inside) {
                        wbs[idx].inside = true;
                    }
                } else {
                    if (wbs[idx].inside) {
                        wbs[idx].inside = false;
                    }
                }
                // Repaints only when a button's hover state changed, so ordinary pointer moves
                // cause no redraw.
                if (b_inside_last != wbs[idx].inside) {
                    this.invalidate();
                    this.repaint();
                }
            }
        }
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mousePressed(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {

        if (this.enable_window_buttons) {
            for (int idx = 0; idx < this.wbs.length; idx++) {
                // Relies on the hover flags from the last mouseMoved rather than the release
                // point; the first hovered button wins and the tab-close check is skipped.
                if (wbs[idx].inside) {
                    switch (idx) {
                        case WB_MINIMIZE:
                            this.tpl.onMinimize();
                            break;
                        case WB_RESTORE:
                            this.tpl.onRestore();
                            break;
                        case WB_MAXIMIZE:
                            this.tpl.onMaximize();
                            break;
                        case WB_CLOSE:
                            this.tpl.onClose();
                            break;

                    }
                    return;
                }
            }
        }
        if (this.enable_tab_close) {
            // Check if close tab is hit
            for (int idx = 0; idx < getTabCount(); idx++) {
                if (this.getBoundsAt(idx).contains(me.getPoint())) {
                    int delta = idx == this.getSelectedIndex() ? 10 : 0;
                    // The hit strip is the 16 px just left of the tab's right edge, moved 10 px
                    // further left for the selected tab; e.g. bounds x = 100, width = 80:
                    // unselected 164 < x < 180, selected 154 < x < 170.
                    if (idx >= 0 &&
                        idx < this.getTabCount() &&
                        this.getBoundsAt(idx).x +
                        this.getBoundsAt(idx).width - 16 - delta < me.getX() &&
                        me.getX() < this.getBoundsAt(idx).x +
                        this.getBoundsAt(idx).width -
                        delta) {

                        // Nothing is removed here; the listener must remove the tab itself.
                        this.tpl.onTabClosed(tp, idx);
                        return;
                    }
                }
            }

        }
    }

    /**** COMPONENT ****/

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {

        // Notify content automatically
        Component c;
        // Only a tab whose component is a JScrollPane, with a viewport view that implements
        // ASTabbedPaneComponent, gets onResize; other contents are skipped.
        for (int idx = 0; idx < this.getTabCount(); idx++) {
            if ((c = this.getComponentAt(idx)) instanceof JScrollPane) {
                Component c_view = ((JScrollPane) c).getViewport().getView();
                if (c_view instanceof ASTabbedPaneComponent) {
                    ((ASTabbedPaneComponent) c_view).onResize();
                }
            }
        }
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }
}
