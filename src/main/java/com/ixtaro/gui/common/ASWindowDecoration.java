/*
 * Draws a custom title bar for an undecorated JFrame or JDialog and lets the user move and resize
 * that window by dragging with the mouse. The constructor turns off native decoration and lays out
 * the logo, title, help button and window buttons in a GridBagLayout. The buttons sit on the left
 * on Mac and on the right elsewhere. It then listens for mouse events on the parent window and for
 * actions on its own buttons. A press is classified by getDragMode as the interior (move) or one
 * of eight border strips (resize). mousePressed snapshots the press point, location and size,
 * mouseDragged rebuilds the geometry from that snapshot, and mouseReleased ends the drag. The
 * static apply methods insert the bar as a full-width row of a content panel.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRunnable;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * Custom window decoration (title bar with close/minimize/maximize buttons) that also
 * handles moving and resizing of the undecorated parent window.
 */
public class ASWindowDecoration extends JPanel implements ActionListener, MouseListener, MouseMotionListener {

    private static final long serialVersionUID = -9124278661492035141L;

    public final static int DRAGMODE_NONE = 0;
    public final static int DRAGMODE_WINDOW = 1;
    public final static int DRAGMODE_UPPER_LEFT = 2;
    public final static int DRAGMODE_UPPER = 3;
    public final static int DRAGMODE_UPPER_RIGHT = 4;
    public final static int DRAGMODE_RIGHT = 5;
    public final static int DRAGMODE_LOWER_RIGHT = 6;
    public final static int DRAGMODE_LOWER = 7;
    public final static int DRAGMODE_LOWER_LEFT = 8;
    public final static int DRAGMODE_LEFT = 9;

    /**
     * Width in pixels of the border strips that act as resize handles; getDragMode treats a point
     * within this distance of an edge as a resize grab.
     */
    public final static int DRAG_BORDER_THICKNESS = 6;

    private final static boolean DEBUG = false;

    /**
     * Screen point of the press that started the current drag; every drag delta is measured from
     * it.
     */
    private Point pressed;
    /**
     * Window location and size captured at press time; mouseDragged derives the new bounds from
     * these, so successive drag events do not compound.
     */
    private Point location;
    private Dimension size;
    /**
     * Cursor the parent had before this class changed it; it is captured only once, while null, so
     * the original cursor survives several changes and is put back on exit or release.
     */
    private Cursor saved_cursor;
    /**
     * Current DRAGMODE_ value; any value above DRAGMODE_NONE means a move or resize is in
     * progress.
     */
    private int drag_mode;
    /**
     * Bounds from before the maximize button was used; a non-null location marks the frame as
     * maximized by this bar, and the next click restores these bounds.
     */
    private Point pre_max_location;
    private Dimension pre_max_size;
    private ASRunnable on_close_action;

    Window parent;
    JFrame parent_frame;
    JDialog parent_dialog;

    ASLabel l_logo;
    ASLabel l_title;
    ASWindowButton b_close;
    ASWindowButton b_minimize;
    ASWindowButton b_maximize;
    ASHelpButton b_help;

    public ASWindowDecoration(Window parent, boolean show_logo, ASRunnable on_close_action) {
        super(new GridBagLayout());
        this.parent = parent;
        this.on_close_action = on_close_action;
        setBorder(null);
        // The parent must be a JFrame or a JDialog, because any other Window type fails the cast
        // below; the rest of the class then decides frame or dialog behaviour by which of the two
        // fields is non-null.
        if( this.parent instanceof JFrame ){
            parent_frame = (JFrame) this.parent;
        } else {
            parent_dialog = (JDialog) this.parent;
        }
        if( parent_frame != null ){
            //Switch to custom window decoration style
            parent_frame.setUndecorated(true);
            // setUndecorated throws once the window is displayable, so this constructor must run
            // before the window is packed or shown.
            parent_frame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            // Set back border and disable root pane content pane border:  
            ((JComponent) parent_frame.getContentPane()).setBorder(
            		!ASUtil.isMac() ? BorderFactory.createLineBorder(ASGUI.COLOR_IXTARO, 2) : null
            		);
        } else {
            parent_dialog.setUndecorated(true);
            parent_dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            // Set back border and disable root pane content pane border:  
            ((JComponent) parent_dialog.getContentPane()).setBorder(
            		!ASUtil.isMac() ? BorderFactory.createLineBorder(ASGUI.COLOR_IXTARO, 1) : null
            		);
        }

        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridheight = 0; // Parent component fills the window decoration fully vertically 
        // Frames get a 1 pixel top margin and a 2 pixel content border; dialogs get no margin and
        // a 1 pixel border.
        int top_margin = (parent_frame != null) ? 1 : 0;
        c.insets = new Insets(top_margin, 0, 0, 0);

        setBackground(ASGUI.COLOR_IXTARO);

        // On Mac, close, minimize and maximize go first, at the left; elsewhere a blank spacer
        // takes the left slot and the window buttons follow the title on the right.
        if( ASUtil.isMac() ){
            c.insets = new Insets(top_margin, 5, 0, 0);
            add( b_close = new ASWindowButton(ASGUI.getIxtaroIcon("frame_close_s")), c );
            c.insets = new Insets(top_margin, 0, 0, 0);
            if( parent_frame != null ){
                // The icon name gains a "_win" suffix when the OS is reported as "windows";
                // minimize and maximize exist only for frames, so they stay null for dialogs.
                add( b_minimize = new ASWindowButton(ASGUI.getIxtaroIcon("frame_minimize"+(ASUtil.getOS().equals("windows") ? "_win" : "")+"_s")), c );
                add( b_maximize = new ASWindowButton(ASGUI.getIxtaroIcon("frame_maximize"+(ASUtil.getOS().equals("windows") ? "_win" : "")+"_s")), c );
            }
        } else {
        	ASLabel l;
            add( l = new ASLabel(""), c ); // Blank placeholder for window title centering relative close and minimize auxilary buttons row
            // The spacer is 150 pixels wide for frames and 50 for dialogs, roughly matching the
            // button group on the opposite side so the title is not pushed off centre.
            ASGUI.setComponentDimensions(l, 50+((parent_frame != null) ? 100 : 0), 10);
        }

        // Window title label
        c.weightx = 500.0;
        // Two empty labels with weight 500 flank the logo and title, while the other cells keep
        // weight 1. Almost all spare width goes to these fillers in equal shares, which keeps the
        // title centred.
        add( new ASLabel(), c );
        c.weightx = 1.0;
        String title = (parent_frame != null) ? parent_frame.getTitle() : parent_dialog.getTitle();
        
        // Plain fresh installation? 
        if( ASCommon.getUserCode() == null && (title == null || title.length() == 0) ){
        	title = " - Accelerated Data Syncronisation Software";
        }
        if( show_logo ){
        	// The logo is nudged 2 pixels down; this top inset is set back to 0 before the title
        	// is added.
        	c.insets.top = 2;
        	add( l_logo = new ASLabel(ASGUI.getIxtaroImage("logo_20_wot")), c );
        }
        c.insets.top = 0;
        // The separator prefix is added only when a logo is shown and the title is not empty.
        add( l_title = new ASLabel(((title.length() > 0 && show_logo) ? " |     " : "") + title, Color.WHITE), c );
        ASGUI.setComponentFont(l_title, null, Font.PLAIN, (parent_frame != null) ? 1 : 0);
        c.weightx = 500.0;
        add( new ASLabel(), c );
        c.weightx = 1.0;
        
        if( ASUtil.isMac() ){
            // Auxilary buttons to the right in top bar
            ASLabel l;
            add( l = new ASLabel(""), c ); // Blank placeholder for window title centering relative close and minimize auxilary buttons row
            ASGUI.setComponentDimensions(l, 50+((parent_frame != null) ? 100 : 0), 10);
            // A gridwidth of 0 (REMAINDER) makes the last cell end the row.
            c.gridwidth = 0;
            c.insets = new Insets(top_margin, 0, 0, 5);
            add( b_help = new ASHelpButton("", Color.WHITE), c );
        } else {
            if( parent_frame != null ){
                c.insets = new Insets(top_margin, 0, 0, 0);
                add( b_minimize = new ASWindowButton(ASGUI.getIxtaroIcon("frame_minimize"+(ASUtil.getOS().equals("windows") ? "_win" : "")+"_s")), c );
                add( b_maximize = new ASWindowButton(ASGUI.getIxtaroIcon("frame_maximize"+(ASUtil.getOS().equals("windows") ? "_win" : "")+"_s")), c );
            }
            // The help button is created in both branches, so b_help is never null when it is
            // hidden just below.
            add( b_help = new ASHelpButton("", Color.WHITE), c );
            c.gridwidth = 0;
            c.insets = new Insets(top_margin, 0, 0, 5);
            add( b_close = new ASWindowButton(ASGUI.getIxtaroIcon("frame_close"+(ASUtil.getOS().equals("windows") ? "_win" : "")+"_s")), c );
        }
        b_help.setVisible(false); // Show only when informative URI is set
        
        // b_close exists on every path, but minimize and maximize exist only for frames, hence the
        // guard.
        b_close.addActionListener( this );
        if( parent_frame != null ){
            b_minimize.addActionListener( this );
            b_maximize.addActionListener( this );
        }
        // Listening on the parent means event points arrive in window coordinates with the origin
        // at its top-left corner, which is what getDragMode expects.
        parent.addMouseListener(this);
        parent.addMouseMotionListener(this);

        saved_cursor = null;
        drag_mode = DRAGMODE_NONE;
        // Fixes the bar at 25 pixels high while keeping its preferred width.
        ASGUI.setComponentDimensions(this, this.getPreferredSize().width, 25);
    }
     
    /**
     * Uses a shorter separator than the constructor, and adds it whenever the text is not empty,
     * whether or not a logo is shown.
     */
    public void setTitle(String s){
    	l_title.setText((s.length() > 0 ? "  | " : "") + s);
    }
        
    public void setHelpURI(String uri){
    	b_help.setURI(uri);
    }
 
    /**
     * Resizing via the border strips is allowed only if the frame or dialog is itself resizable.
     */
    private boolean isResizeable(){
        if( (parent_frame != null && parent_frame.isResizable())
        || (parent_dialog != null && parent_dialog.isResizable()) ){
            return true;
        }
        return false;
    }
    // Returns one of: DRAGMODE_NONE/DRAGMODE_WINDOW/DRAGMODE_UPPER_LEFT
    // /DRAGMODE_UPPER/DRAGMODE_UPPER_RIGHT/DRAGMODE_RIGHT
    // /DRAGMODE_LOWER_RIGHT/DRAGMODE_LOWER/DRAGMODE_LOWER_LEFT/DRAGMODE_LEFT
    private int getDragMode(Point p){
        Dimension size = parent.getSize();
        Rectangle r_inner = new Rectangle(DRAG_BORDER_THICKNESS-1, DRAG_BORDER_THICKNESS-1, size.width - DRAG_BORDER_THICKNESS*2, size.height - DRAG_BORDER_THICKNESS*2);
        if( r_inner.contains(p) ){
            return DRAGMODE_WINDOW;
        }
        if( isResizeable() ){
            if( 0 <= p.y && p.y < 0+DRAG_BORDER_THICKNESS){
                if( 0 <= p.x && p.x < 0+DRAG_BORDER_THICKNESS){
                    return DRAGMODE_UPPER_LEFT;
                } else if( 0+DRAG_BORDER_THICKNESS <= p.x && p.x < 0+size.width-DRAG_BORDER_THICKNESS-1){
                    return DRAGMODE_UPPER;
                } else if( 0+size.width-DRAG_BORDER_THICKNESS-1 <= p.x && p.x < 0+size.width){
                    return DRAGMODE_UPPER_RIGHT;
                }
            } else if( p.y < 0+size.height-DRAG_BORDER_THICKNESS-1 ){
                if( 0 <= p.x && p.x < 0+DRAG_BORDER_THICKNESS){
                    return DRAGMODE_LEFT;
                } else if( 0+size.width-DRAG_BORDER_THICKNESS-1 <= p.x && p.x < 0+size.width){
                    return DRAGMODE_RIGHT;
                }
            } else if( (0+size.height-DRAG_BORDER_THICKNESS-1) < p.y && p.y < 0+size.height){
                if( 0 <= p.x && p.x < 0+DRAG_BORDER_THICKNESS){
                    return DRAGMODE_LOWER_LEFT;
                } else if( 0+DRAG_BORDER_THICKNESS <= p.x && p.x < 0+size.width-DRAG_BORDER_THICKNESS-1){
                    return DRAGMODE_LOWER;
                } else if( 0+size.width-DRAG_BORDER_THICKNESS-1 <= p.x && p.x < 0+size.width){
                    return DRAGMODE_LOWER_RIGHT;
                }
            }
        }
        return DRAGMODE_NONE;
    }
    // Same as above but computes drag mode from screen space point
    private int getDragModeScreenSpace(Point p){
        Point location = parent.getLocation();
        Dimension size = parent.getSize();
        Rectangle r_inner = new Rectangle(location.x+DRAG_BORDER_THICKNESS-1, location.y+DRAG_BORDER_THICKNESS-1, size.width - DRAG_BORDER_THICKNESS*2, size.height - DRAG_BORDER_THICKNESS*2);
        if( r_inner.contains(p) ){
            return DRAGMODE_WINDOW;
        }
        if( isResizeable() ){
            if( location.y <= p.y && p.y < location.y+DRAG_BORDER_THICKNESS){
                if( location.x <= p.x && p.x < location.x+DRAG_BORDER_THICKNESS){
                    return DRAGMODE_UPPER_LEFT;
                } else if( location.x+DRAG_BORDER_THICKNESS <= p.x && p.x < location.x+size.width-DRAG_BORDER_THICKNESS-1){
                    return DRAGMODE_UPPER;
                } else if( location.x+size.width-DRAG_BORDER_THICKNESS-1 <= p.x && p.x < location.x+size.width){
                    return DRAGMODE_UPPER_RIGHT;
                }
            } else if( p.y < location.y+size.height-DRAG_BORDER_THICKNESS-1 ){
                if( location.x <= p.x && p.x < location.x+DRAG_BORDER_THICKNESS){
                    return DRAGMODE_LEFT;
                } else if( location.x+size.width-DRAG_BORDER_THICKNESS-1 <= p.x && p.x < location.x+size.width){
                    return DRAGMODE_RIGHT;
                }
            } else if( (location.y+size.height-DRAG_BORDER_THICKNESS-1) < p.y && p.y < location.y+size.height){
                if( location.x <= p.x && p.x < location.x+DRAG_BORDER_THICKNESS){
                    return DRAGMODE_LOWER_LEFT;
                } else if( location.x+DRAG_BORDER_THICKNESS <= p.x && p.x < location.x+size.width-DRAG_BORDER_THICKNESS-1){
                    return DRAGMODE_LOWER;
                } else if( location.x+size.width-DRAG_BORDER_THICKNESS-1 <= p.x && p.x < location.x+size.width){
                    return DRAGMODE_LOWER_RIGHT;
                }
            }
        }
        return DRAGMODE_NONE;
    }
    // Set parent window cursor without subclassing the window.
    private void updateCursor(MouseEvent e){
        Cursor new_cursor = null;
        if( e.getSource() == this ){
            new_cursor = Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR);
        } else if( e.getSource() != this ){
            int drag_mode = getDragMode( e.getPoint() );
            if( drag_mode == DRAGMODE_UPPER_LEFT ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR);
            } else if( drag_mode == DRAGMODE_UPPER ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR);
            } else if( drag_mode == DRAGMODE_UPPER_RIGHT ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR);
            } else if( drag_mode == DRAGMODE_RIGHT ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR);
            } else if( drag_mode == DRAGMODE_LOWER_RIGHT ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR);
            } else if( drag_mode == DRAGMODE_LOWER ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR);
            } else if( drag_mode == DRAGMODE_LOWER_LEFT ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR );
            } else if( drag_mode == DRAGMODE_LEFT ){
                new_cursor = Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
            }
        }
        // Skips setCursor when the cursor is already the wanted one, and saves the original only
        // before the first change.
        if( new_cursor != null && (parent.getCursor() == null || !new_cursor.equals( parent.getCursor())) ){
            if( saved_cursor == null )
                saved_cursor = parent.getCursor();
            parent.setCursor(new_cursor);
        }
    }
 
    /**
     * on_close_action must return a Boolean: false vetoes the close, and anything else lets it go
     * ahead.
     */
    public void close(){
        if( on_close_action != null ){
            if( !(Boolean) on_close_action.run(null) )
                return;
        }
        // Posting WINDOW_CLOSING makes the window's default close operation and window listeners
        // run just as for a native close button.
        parent.dispatchEvent( new WindowEvent( parent, WindowEvent.WINDOW_CLOSING ) );
    }
    
    @Override
    public void actionPerformed(ActionEvent e){
        if( e.getSource() == b_close ){
            close();
        } else if( e.getSource() == b_minimize ){
            if( parent_frame != null){
                parent_frame.setExtendedState( JFrame.ICONIFIED );
            }
        } else if( e.getSource() == b_maximize ){
            if( isResizeable() ){
                if( parent_frame != null){
                    // Toggles on pre_max_location. The first click saves the bounds and sets the
                    // MAXIMIZED_BOTH bits while keeping the other state bits. The second click
                    // clears those bits and explicitly restores the saved bounds.
                    if( pre_max_location == null ){
                        pre_max_location = parent.getLocation();
                        pre_max_size = parent.getSize();
                        parent_frame.setExtendedState( parent_frame.getExtendedState() | JFrame.MAXIMIZED_BOTH );
                    } else {
                        parent_frame.setExtendedState( parent_frame.getExtendedState() & ~JFrame.MAXIMIZED_BOTH );
                        parent.setLocation(pre_max_location);
                        parent.setSize(pre_max_size);
                        pre_max_location = null;
                        pre_max_size = null;
                    }
                }
            }
        }
    }
    @Override
    public void mouseClicked(MouseEvent e){
    }
    @Override
    public void mouseEntered(MouseEvent e){
        updateCursor(e);
    }
    @Override
    public void mouseExited(MouseEvent e){
        // Puts back the cursor saved by updateCursor or mousePressed once the pointer leaves the
        // window.
        if( saved_cursor != null ){
            parent.setCursor(saved_cursor);
            saved_cursor = null;
        }
    }
    @Override
    public void mousePressed(MouseEvent e){
        // Presses delivered from this bar itself are ignored here; only presses on the parent
        // window start a move or resize.
        if( e.getSource() != this ){
            drag_mode = getDragMode( e.getPoint() );
            if( drag_mode > 0 ){
                // Snapshot taken for mouseDragged. Only the interior move gets the move cursor
                // here; the border strips already show a resize cursor from updateCursor.
                pressed = e.getLocationOnScreen();
                location = parent.getLocation();
                size = parent.getSize();
                if( drag_mode == DRAGMODE_WINDOW ){
                    if( saved_cursor == null )
                        saved_cursor = parent.getCursor();
                    parent.setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR) );
                }
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e){
        // Each axis is checked on its own against the parent's minimum size. A wanted size below
        // the minimum leaves that axis at its press-time values instead of clamping to the
        // minimum.
        if( drag_mode > 0 ){
            Point dragged = e.getLocationOnScreen();
            int dx = dragged.x - pressed.x;
            int dy = dragged.y - pressed.y;
            // Clones the snapshots so the edits below do not change the press-time location and
            // size.
            Point new_location = (Point) location.clone();
            Dimension new_size = (Dimension) size.clone();
            if( drag_mode == DRAGMODE_WINDOW ){
                // Moving shifts the location by the full delta and keeps the size; for example, a
                // press at (100,100) dragged to (130,90) moves the window 30 right and 10 up.
                new_location = new Point( location.x + dx, location.y + dy );
            } else if( drag_mode == DRAGMODE_UPPER_LEFT ){
                // Edges on the left or top move the location by the delta and shrink the size by
                // the same amount, so the opposite edge stays put. Dragging the left edge 20
                // pixels left (dx = -20) turns x 50 and width 400 into x 30 and width 420.
                Dimension wanted_size = new Dimension( size.width - dx, size.height - dy);
                if( parent.getMinimumSize().width <= wanted_size.width ){
                    new_location.x = location.x + dx;
                    new_size.width = wanted_size.width;
                }
                if( parent.getMinimumSize().height <= wanted_size.height ){
                    new_location.y = location.y + dy;
                    new_size.height = wanted_size.height;
                }
            } else if( drag_mode == DRAGMODE_UPPER ){
                Dimension wanted_size = new Dimension( size.width, size.height - dy);
                if( parent.getMinimumSize().height <= wanted_size.height ){
                    new_location.y = location.y + dy;
                    new_size.height = wanted_size.height;
                }
            } else if( drag_mode == DRAGMODE_UPPER_RIGHT ){
                // Right edge grows with dx and top edge uses the left/top rule, so only y moves.
                Dimension wanted_size = new Dimension( size.width + dx, size.height - dy);
                if( parent.getMinimumSize().width <= wanted_size.width ){
                    new_size.width = wanted_size.width;
                }
                if( parent.getMinimumSize().height <= wanted_size.height ){
                    new_location.y = location.y + dy;
                    new_size.height = wanted_size.height;
                }
            } else if( drag_mode == DRAGMODE_RIGHT ){
                Dimension wanted_size = new Dimension( size.width + dx, size.height);
                if( parent.getMinimumSize().width <= wanted_size.width ){
                    new_size.width = wanted_size.width;
                }
            } else if( drag_mode == DRAGMODE_LOWER_RIGHT ){
                // Right and bottom edges only change the size, never the location.
                Dimension wanted_size = new Dimension( size.width + dx, size.height + dy);
                if( parent.getMinimumSize().width <= wanted_size.width ){
                    new_size.width = wanted_size.width;
                }
                if( parent.getMinimumSize().height <= wanted_size.height ){
                    new_size.height = wanted_size.height;
                }
            } else if( drag_mode == DRAGMODE_LOWER ){
                Dimension wanted_size = new Dimension( size.width, size.height + dy);
                if( parent.getMinimumSize().height <= wanted_size.height ){
                    new_size.height = wanted_size.height;
                }
            } else if( drag_mode == DRAGMODE_LOWER_LEFT ){
                Dimension wanted_size = new Dimension( size.width - dx, size.height + dy);
                if( parent.getMinimumSize().width <= wanted_size.width ){
                    new_location.x = location.x + dx;
                    new_size.width = wanted_size.width;
                }
                if( parent.getMinimumSize().height <= wanted_size.height ){
                    new_size.height = wanted_size.height;
                }
            } else if( drag_mode == DRAGMODE_LEFT ){
                Dimension wanted_size = new Dimension( size.width - dx, size.height);
                if( parent.getMinimumSize().width <= wanted_size.width ){
                    new_location.x = location.x + dx;
                    new_size.width = wanted_size.width;
                }
            }
            // Size and location are applied only when they differ from the press-time values,
            // avoiding needless window updates.
            if( new_size.width != size.width || new_size.height != size.height ){
                parent.setSize(new_size);
            }
            if( new_location.x != location.x || new_location.y != location.y ){
                parent.setLocation(new_location);
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e){
        updateCursor(e);
    }
 
    @Override
    public void mouseReleased(MouseEvent e){
        // A release ends any drag and restores the cursor; a release after a press in no strip is
        // ignored.
        if( drag_mode > 0 ){
            if( saved_cursor != null ){
                parent.setCursor(saved_cursor);
                saved_cursor = null;
            }
            drag_mode = DRAGMODE_NONE; 
        }
    }
    
    /**
     * Apply window decoration, with logo and no close action
     * 
     * @param window
     * @param p_content Content panel to add decoration to
     * @param c
     * @return The window decoration added
     */
	public static ASWindowDecoration apply(Window window, ASPanel p_content, GridBagConstraints c) {
		// Shows the logo and uses no close action.
		return apply(window, p_content, c, true, null);
	}

	/**
	 * Apply window decoration
	 * 
	 * @param window
	 * @param p_content Content panel to add decoration to
	 * @param c
	 * @param show_logo
	 * @return The window decoration added
	 */
	public static ASWindowDecoration apply(Window window, ASPanel p_content, GridBagConstraints c, boolean show_logo) {
		// Uses no close action.
		return apply(window, p_content, c, show_logo, null);
	}

	/**
	 * Apply window decoration
	 * 
	 * @param window
	 * @param p_content Content panel to add decoration to
	 * @param c
	 * @param on_close_action
	 * @return The window decoration added
	 */
	public static ASWindowDecoration apply(Window window, ASPanel p_content, GridBagConstraints c, ASRunnable on_close_action) {
		// Shows the logo.
		return apply(window, p_content, c, true,on_close_action);
	}
	
	/**
	 * Apply window decoration
	 * 
	 * @param window
	 * @param p_content Content panel to add decoration to
	 * @param c
	 * @param show_logo
	 * @param on_close_action
	 * @return The window decoration added
	 */
	public static ASWindowDecoration apply(Window window, ASPanel p_content, GridBagConstraints c, boolean show_logo, ASRunnable on_close_action) {
		Insets insets_saved = c.insets;
        // Negative insets let the bar reach 2 pixels past the cell on the top, left and right
        // sides.
        c.insets = new Insets(-2, -2, 0, -2);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 1;
        c.weightx = 100.0;
        
        ASWindowDecoration wd;
        p_content.add( wd = new ASWindowDecoration(window, show_logo, on_close_action), c );
        // The bar's preferred height is recorded on the content panel so the panel can account for
        // it.
        p_content.window_decoration_height = wd.getPreferredSize().height;
        
        c.insets = insets_saved;
        p_content.setOpaque(true);
        p_content.setBackground(ASGUI.COLOR_BACKGROUND);
        return wd;
	}

    /**
     * Window button that is drawn rounded only on Mac and never paints a focus ring.
     */
    class ASWindowButton extends ASButton {

        private static final long serialVersionUID = -5937640440156228297L;

        public ASWindowButton(ImageIcon icon) {
            super(icon);
            setRounded(ASUtil.isMac());
            setFocusPainted(false);
        }

    }
	
}
