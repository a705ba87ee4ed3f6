/*
 * Lists the clips and stills ordered for one media in two columns, a 100 px preview and an info
 * column. The base list asks instantiateWidget for a row per data item, and getClips reads those
 * items back in row order for order compilation. Sorting is switched off.
 */
package com.ixtaro.gui.media.order.subclip;

import com.ixtaro.common.media.ASMedia;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;

public class ASMediaClipListWidget extends ASListWidget {

    private static final long serialVersionUID= -4621923921211385688L;

    /**
     * These indices must match the order of the names in getColumnNames and the widths in
     * getColumnWidths.
     */
    public static final int COL_THUMB= 0;
    public static final int COL_INFO= 1;

    ASMedia media;

    public ASMediaClipListWidget(Window window, ASMedia media) {
        super(window);
        this.media= media;
    }

    public ASMedia getMedia() {
        return this.media;
    }

    public ArrayList<ASMediaClip> getClips() {
        // A new list is built on every call, so callers may iterate it while rows are removed. The
        // cast holds because instantiateWidget builds clip rows only.
        ArrayList<ASMediaClip> result= new ArrayList<ASMediaClip>();
        for (ASListRowWidget w : this.getWidgets()) {
            result.add((ASMediaClip) w.getItem());
        }
        return result;
    }

    @Override
    protected String getIdent(Object data) {
        // Delegates to the clip, so rows are identified by their type and frame range.
        return ((ASMediaClip) data).getIdent();
    }

    @Override
    protected ArrayList<JComponent> getToolbarComponents() {
        return null;
    }

    @Override
    protected boolean hasIcon() {
        return true;
    }

    @Override
    protected ArrayList<String> getColumnNames() {
        ArrayList<String> result= new ArrayList<String>();
        result.add("preview");
        result.add("info");
        return result;
    }

    @Override
    protected ArrayList<Integer> getColumnWidths() {
        ArrayList<Integer> result= new ArrayList<Integer>();
        result.add(100);
        // The info column gets the largest int as its width, so only the preview column has a
        // fixed size.
        result.add(Integer.MAX_VALUE);
        return result;
    }

    @Override
    protected boolean sortable() {
        return false;
    }

    @Override
    protected int getDefaultSortColumn() {
        return 0;
    }

    @Override
    protected boolean getDefaultSortDescending() {
        return false;
    }

    @Override
    public boolean columnVisibleChild(int col) {
        return true;
    }

    @Override
    protected ASListRowWidget instantiateWidget(Object data) {
        // Data handed to this list must be ASMediaClip objects, or the cast throws a
        // ClassCastException.
        ASMediaClip clip= (ASMediaClip) data;
        return new ASMediaClipListRowWidget(clip, this);
    }

}
