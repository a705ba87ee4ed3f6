/*
 * Renders one clip as a list row with two cells: a thumbnail label and a custom-painted info
 * panel. createComponent builds both cells, and updateWidgetPanelChild later fills the thumbnail
 * label. For that reason the thumbnail cell must exist before an update runs. The inner panel
 * reads the enclosing row's clip on every paint and draws stacked label/value text rows, advancing
 * y by each row's height. All rows compare equal, and the row adds nothing to the context menu.
 */
package com.ixtaro.gui.media.order.subclip;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ASMediaClipListRowWidget extends ASListRowWidget {

    private static final long serialVersionUID= 6483776048167294162L;

    private ASMediaClip clip;

    ASLabel l_thumb;
    ASClipInfoPanel p_info;

    public ASMediaClipListRowWidget(ASMediaClip clip, ASListWidget list) {
        super(list);
        this.clip= clip;
    }

    @Override
    public Object getItem() {
        return this.clip;
    }

    @Override
    public Icon getIcon() {
        // Clips get the "movie" icon and any other type gets "panorama", the same icons as the
        // CLIP and STILL buttons.
        return ASGUI.getMatIcon(clip.type == ASMediaClip.TYPE_CLIP ? "movie" : "panorama");
    }

    @Override
    public JComponent createComponent(int col) {
        JComponent result= null;
        // Column indices come from the list widget's constants; any other index yields null.
        if (col == ASMediaClipListWidget.COL_THUMB) {
            result= this.l_thumb= new ASLabel();
        } else if (col == ASMediaClipListWidget.COL_INFO) {
            this.p_info= new ASClipInfoPanel();
            result= this.p_info;
        }
        return result;
    }

    @Override
    public Insets getInsets(int col) {
        return new Insets(0, 0, 0, 0);
    }

    @Override
    public void populateContextMenu(JPopupMenu pop) {
        return;
    }

    @Override
    public int compareTo(ASListRowWidget o) {
        return 0;
    }

    @Override
    public boolean sync(Object o) {
        return false;
    }

    @Override
    public boolean search(String search_text) {
        return false;
    }

    @Override
    public void updateWidgetPanelChild() {

        if (clip.getThumbnailData() != null) {
            try {
                ImageIcon icon= ASGUI.iconFromBytes(clip.getThumbnailData());
                Image image= icon.getImage();
                int width= this.getList().getColumnWidth(ASMediaClipListWidget.COL_THUMB);
                // The image is scaled to the thumbnail column's width with a 16:9 height, for
                // example width 100 gives 900/16 = 56 px.
                Image newimg= image.getScaledInstance(width, (width * 9) / 16, Image.SCALE_SMOOTH);
                this.l_thumb.setIcon(new ImageIcon(newimg));
                this.l_thumb.setText("");
            } catch (IOException e) {
                // When the bytes cannot be decoded, the error is logged and its message is shown
                // in place of the image.
                ASCommon.warning(e);
                this.l_thumb.setText(e.getMessage());
            }
        } else {
            // Without data only the icon is cleared; any earlier error text stays.
            this.l_thumb.setIcon(null);
        }
    }

    private class ASClipInfoPanel extends ASPanel {

        private static final long serialVersionUID= -289664392664105927L;

        /**
         * Labelled rows use the plain style, and unlabelled rows are drawn in italic.
         */
        private int addRow(Graphics g, int y, String label, String value) {
            return this.addRow(g, y, label, value, 0);
        }

        private int addRow(Graphics g, int y, String value) {
            return this.addRow(g, y, null, value, Font.ITALIC);
        }

        private int addRow(Graphics g, int y, String label, String value, int style) {
            // A new font at the scaled size 10 is built for each row, keeping the current font
            // family.
            Font f= new Font(this.getFont().getFamily(), style, ASGUI.scale(10));
            g.setFont(f);
            FontMetrics metrics= g.getFontMetrics(f);
            int x= 0;
            if (label != null) {
                Rectangle2D bounds= metrics.getStringBounds(label, g);
                g.setColor(ASGUI.COLOR_TEXT_DISABLED);

                // The label is drawn in the disabled text colour at x 2, with its baseline one
                // pixel above the text height below y.
                g.drawString(label, x + 2, y + (int) bounds.getHeight() - 1);

                // Values after a label always start 50 px in, whatever the label's width.
                x+= 50;
            }
            Rectangle2D bounds= metrics.getStringBounds(value, g);
            g.setColor(ASGUI.COLOR_TEXT);
            g.drawString(value, x, y + (int) bounds.getHeight() - 1);
            // The row height minus one is returned so the caller can add it to y and stack the
            // next row directly beneath.
            return (int) bounds.getHeight() - 1;
        }

        @Override
        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Restricts drawing to the panel's bounds so long presets or comments do not paint
            // outside it.
            g.setClip(0, 0, this.getWidth(), this.getHeight());

            int y= 0;
            y+= this.addRow(g, y, "Type:", ASMediaClipListRowWidget.this.clip.isClip() ? "Clip" : "Still");
            // A length is shown only for clips whose end is set. The inclusive frame count is
            // formatted as a timecode: start 0 and end 24 at 25 fps give 25 frames, which is
            // "00:00:01.00".
            if (ASMediaClipListRowWidget.this.clip.type == ASMediaClip.TYPE_CLIP && -1 < ASMediaClipListRowWidget.this.clip.end) {
                y+= this.addRow(g, y, "Length:", ASMediaClip.strPos(ASMediaClipListRowWidget.this.clip.end - ASMediaClipListRowWidget.this.clip.start + 1, true, ASMediaClipListRowWidget.this.clip.media.getFPS()));
            }
            if (ASMediaClipListRowWidget.this.clip.high_preset != null) {
                y+= this.addRow(g, y, "High:", ASMediaClipListRowWidget.this.clip.high_preset);
            }
            if (ASMediaClipListRowWidget.this.clip.medium_preset != null) {
                y+= this.addRow(g, y, "Medium:", ASMediaClipListRowWidget.this.clip.medium_preset);
            }
            if (ASMediaClipListRowWidget.this.clip.comment != null && ASMediaClipListRowWidget.this.clip.comment.isEmpty() == false) {
                // The comment is drawn 2 px lower than the running y, in italic and without a
                // label.
                y+= this.addRow(g, y+2, ASMediaClipListRowWidget.this.clip.comment);
            }

        }
    }

}
