/*
 * A horizontal strip of per-tag selector panels used to filter the vault by tag values, topped by
 * buttons that reload the tags, clear the selection and hide all tags. rebuildMediaTagsPanel fills
 * p_content with one ASMediaTagPanel per tag, in tag order, and collects custom tags separately.
 * The query and setter methods then walk p_content's children to read or change each panel's
 * value. Selection changes reach the ASVaultPanel through tagsSelected or refresh, and
 * updateMediaTagsPanel keeps the clear button visible only while some value is selected. reload
 * fetches tags on the calling thread and schedules the rebuild and reset on the Swing event
 * thread; the panel starts hidden.
 */
package com.ixtaro.gui.vault;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASScrollPane;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class ASMediaTagsPanel extends ASPanel implements ActionListener {

    private static final long serialVersionUID = -3422147711245017996L;
    ASButton b_reset;
    ASButton b_reload;
    ASButton b_hide;

    ASScrollPane sp;
    ASPanel p_content;

    /**
     * Filled by rebuildMediaTagsPanel with the tags whose isCustom() is true, which get no
     * selector panel; stays null until the first rebuild.
     */
    ArrayList<ASTag> custom_tags;
    private ASVaultPanel vault;

    public ASMediaTagsPanel(ASVaultPanel mbp) {
        super(new GridBagLayout());
        this.vault = mbp;
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.HORIZONTAL;
        this.add(new ASLabel("Filter by tags:", ASGUI.COLOR_TEXT_SUBTLE), c);
        // This empty label takes nearly all spare width, so the toolbar is pushed to the right
        // edge of the first row.
        c.weightx = 1000;
        this.add(new ASLabel(""), c);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.add(createToolbarPanel(), c);

        // A value of 0 equals GridBagConstraints.REMAINDER, so the scroll pane fills the rest of
        // the row and all remaining rows.
        c.gridwidth = 0;
        c.gridheight = 0;
        c.weightx = 1000;
        sp = new ASScrollPane(p_content = new ASPanel(new GridBagLayout()), ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        this.add(sp, c);
        sp.setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        // The height is fixed to one tag panel plus 20 pixels and the vertical scrollbar is
        // disabled, so tags only ever scroll sideways.
        ASGUI.setComponentDimensions(sp, sp.getPreferredSize().width, ASMediaTagPanel.HEIGHT + 20);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.HORIZONTAL;

        this.setVisible(false);
    }

    private ASPanel createToolbarPanel() {
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridheight = 0;
        c.weightx = 1;

        p.add(b_reload = new ASButton(ASGUI.getMatIcon("refresh")), c);
        b_reload.setTransparentBackground(true);
        b_reload.addActionListener(this);

        p.add(b_reset = new ASButton(ASGUI.getMatIcon("clear")), c);
        b_reset.setToolTipText("Clear tag selection");
        b_reset.setTransparentBackground(true);
        b_reset.addActionListener(this);

        c.gridwidth = GridBagConstraints.REMAINDER;

        p.add(b_hide = new ASButton(ASGUI.getMatIcon("visibility_off")), c);
        b_hide.setToolTipText("Hide all tags");
        b_hide.setTransparentBackground(true);
        b_hide.addActionListener(this);

        return p;
    }

    public ArrayList<ASMediaTagPanel> getTagPanels() {
        ArrayList<ASMediaTagPanel> result = new ArrayList<ASMediaTagPanel>();
        // Uses the same lock as rebuildMediaTagsPanel, so a snapshot is never taken while
        // p_content is half rebuilt. The instanceof check skips the trailing filler label.
        synchronized (this) {
            for (int idx = 0; idx < p_content.getComponentCount(); idx++) {
                Component c = p_content.getComponent(idx);
                if (c instanceof ASMediaTagPanel) {
                    ASMediaTagPanel tp = (ASMediaTagPanel) c;
                    result.add(tp);
                }
            }
            return result;
        }
    }

    public ArrayList<ASMediaTagPanel> getVisibleTagPanels() {
        ArrayList<ASMediaTagPanel> result = new ArrayList<ASMediaTagPanel>();
        synchronized (this) {
            for (int idx = 0; idx < p_content.getComponentCount(); idx++) {
                Component c = p_content.getComponent(idx);
                if (c instanceof ASMediaTagPanel) {
                    ASMediaTagPanel tp = (ASMediaTagPanel) c;
                    if (tp.isVisible()) {
                        result.add(tp);
                    }
                }
            }
        }
        // Sorts ascending by tag order. For example, orders 3 and 1 give 3 - 1 = 2, so the order-1
        // panel comes first.
        Collections.sort(result, new Comparator<ASMediaTagPanel>() {
            @Override
            public int compare(ASMediaTagPanel t1, ASMediaTagPanel t2) {
                return t1.getTag().order - t2.getTag().order;
            }
        });
        return result;
    }

    public void tagSelected(ASTagValue tagvalue) {
        ASCommon.debug("ASMediaTagsPanel::tagSelected(" + tagvalue + ")");
        // The vault is told first, and the clear button's visibility is then updated from the new
        // selection.
        vault.tagsSelected(tagvalue, true);
        updateMediaTagsPanel();
    }

    public ArrayList<ASTagValue> getSelectedTags() {
        ArrayList<ASTagValue> result = new ArrayList<ASTagValue>();
        for (ASMediaTagPanel tp : getTagPanels()) {
            ASTagValue value = tp.getValue();
            if (value != null) {
                result.add(value);
            }
        }
        ASCommon.debug("getSelectedTags; result: " + result.size());
        return result;
    }

    public String getType() {
        return getValue("type");
    }

    /**
     * Returns the value of the first panel whose tag name matches, ignoring case. If that panel
     * has no value, the search stops and "" is returned rather than looking further; "" is also
     * returned when no name matches.
     */
    public String getValue(String name) {
        for (ASMediaTagPanel tp : getTagPanels()) {
            ASTag tag = tp.getTag();
            if (tag.name.equalsIgnoreCase(name)) {
                ASTagValue tv = tp.getValue();
                if (tv != null) {
                    return tv.value;
                }
                break;
            }
        }
        return "";
    }

    public void setSelectedTag(String name, String value) throws IxtaroTokenExpiredException {
        this.setSelectedTag(name, value, false);
    }

    /**
     * Matches panels by tag name, while setSelectedTags matches by tag id. Every matching panel
     * gets the value. With deselect_others, all other panels are cleared, and lock state is not
     * checked here.
     */
    public void setSelectedTag(String name, String value, boolean deselect_others) throws IxtaroTokenExpiredException {
        ASCommon.debug("ASMediaTagsPanel::setSelectedTag(" + name + "," + value + "," + deselect_others + ")");
        for (ASMediaTagPanel tp : getTagPanels()) {
            ASTag tag = tp.getTag();
            if (tag.name.equalsIgnoreCase(name)) {
                tp.setValue(value);
            } else if (deselect_others) {
                tp.setValue((ASTagValue) null);
            }
        }
    }

    /**
     * Setter for the currently selected tag values. Unlocked tags without a matching value are deselected.
     * 
     * @param tags the tag values to select, or null to deselect all unlocked tags
     * @param refresh whether to refresh the vault afterwards
     * @throws IxtaroTokenExpiredException
     */
    public void setSelectedTags(ArrayList<ASTagValue> tags, boolean refresh) throws IxtaroTokenExpiredException {
        for (ASMediaTagPanel tp : getTagPanels()) {
            if (tp.isLocked()) {
                // Leave locked tags alone
                continue;
            }
            boolean found = false;
            if (tags != null) {
                for (ASTagValue tag : tags) {
                    // If several given values carry the same tag id, each one is set in turn, so
                    // the last one wins.
                    if (tag.tag.equalsIgnoreCase(tp.getTag().id)) {
                        found = true;
                        tp.setValue(tag);
                    }
                }
            }
            // Unlocked panels with no matching value are cleared, so passing null or an empty list
            // deselects every unlocked tag.
            if (!found) {
                tp.setValue((ASTagValue) null);
            }
        }
        if (refresh) {
            this.vault.refresh();
        }
    }

    /**
     * Joins the selected values with "_", except that a value starting with "." is appended
     * directly. For example, "A", "B" and ".x" give "A_B.x".
     */
    public String strSelectedTags(String tail) {
        ASCommon.debug("ASMediaTagsPanel::strSelectedTags(" + tail + ")");
        String result = "";
        for (ASTagValue tv : getSelectedTags()) {
            if (tv.value != null && tv.value.length() > 0) {
                result += (result.length() > 0 && !tv.value.startsWith(".") ? "_" : "") + tv.value;
            }
        }
        // The upper-cased tail is added only when at least one custom tag exists. It goes before
        // the first dot if that dot is past position 0, so "A_B.x" with tail "t" becomes
        // "A_B_T.x". Otherwise it is appended, so "A_B" becomes "A_B_T" and ".x" becomes ".x_T".
        if (tail != null && tail.length() > 0 && this.getCustomTags().size() > 0) {
            int idx_dot = result.indexOf(".");
            if (idx_dot > 0) {
                result = result.substring(0, idx_dot) + "_" + tail.toUpperCase() + result.substring(idx_dot);
            } else {
                result += (result.length() > 0 ? "_" : "") + tail.toUpperCase();
            }
        }
        return result;
    }

    public void clearLockedTags() {
        for (ASMediaTagPanel tp : this.getTagPanels()) {
            ASTag tag = tp.getTag();
            tp.clearLockedAndFiltered();
        }
    }

    /**
     * Clears every unlocked tag. refresh controls both the vault refresh in setSelectedTags and
     * the one triggered by tagsSelected with a null value.
     */
    public void reset(boolean refresh) {
        ASCommon.debug("ASMediaTagsPanel::reset(" + refresh + ")");
        ArrayList<ASTagValue> default_tags = null;
        ASTagValue default_tag = null;
        try {
            this.setSelectedTags(default_tags, refresh);
        } catch (IxtaroTokenExpiredException e) {
            ASCommon.warning(e);
            ASWindow.getWindow().tokenExpired();
        }
        this.updateMediaTagsPanel();
        //And refresh
        this.vault.tagsSelected(default_tag, refresh);
    }

    /**
     * Reload tags and rebuild the panel.
     * 
     */
    public void reload(final Runnable r) throws IxtaroTokenExpiredException {
        ASCommon.debug("ASMediaTagsPanel::reload(" + r + ")");
        // Both lookups run on the calling thread. If either returns null, an error notification is
        // shown and neither the rebuild nor r runs.
        ArrayList<ASTagValue> tagvalues = ASTagValue.getTagValues();
        if (tagvalues == null) {
            this.setError(ASTagValue.getLastError());
        } else {
            ArrayList<ASTag> tags = ASTag.getTags();
            if (tags == null) {
                this.setError(ASTag.getLastError());
            } else {
                // Swing components are changed only on the event thread, and r runs only after the
                // rebuild and reset have finished.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        rebuildMediaTagsPanel();
                        reset(false);
                        if (r != null) {
                            r.run();
                        }
                    }
                });
            }
        }
    }

    public void rebuildMediaTagsPanel() {
        ASCommon.debug("ASMediaTagsPanel::rebuildMediaTagsPanel()");
        synchronized (this) {
            // The old panels are dropped, so any selection they held is lost; reload follows the
            // rebuild with reset.
            p_content.removeAll();
            GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
            c.weighty = 100;
            c.gridwidth = 1;
            c.gridheight = GridBagConstraints.REMAINDER;
            ArrayList<ASTag> tags = ASTag.getTags();
            Collections.sort(tags, new Comparator<ASTag>() {
                @Override
                public int compare(ASTag t1, ASTag t2) {
                    return t1.order - t2.order;
                }
            });
            this.custom_tags = new ArrayList<ASTag>();
            for (int idx = 0; idx < tags.size(); idx++) {
                ASTag tag = tags.get(idx);
                // Custom tags and the tag named "country" get no selector panel.
                if (tag.isCustom()) {
                    this.custom_tags.add(tag);
                } else if (!tag.name.equalsIgnoreCase("country")) {
                    ASMediaTagPanel tp = new ASMediaTagPanel(tags.get(idx), this);
                    p_content.add(tp, c);
                }
            }
            // The trailing filler label absorbs the extra width so that the tag panels pack to the
            // left.
            c.weightx = 100;
            c.gridwidth = GridBagConstraints.REMAINDER;
            p_content.add(new ASLabel(), c);
            sp.revalidate();
        }
        // Called outside the lock, after the new panels are in place, so the clear button reflects
        // the rebuilt selection.
        this.updateMediaTagsPanel();
    }

    public void setError(String message) {
        ASCommon.debug("ASMediaTagsPanel::setError(" + message + ")");
        ASWindow.getNotificationPanel().showNotification(ASLogRecord.ERROR, message);
    }

    public ArrayList<ASTag> getCustomTags() {
        return this.custom_tags;
    }

    public void updateMediaTagsPanel() {
        ArrayList<ASTagValue> tags = this.getSelectedTags();
        b_reset.setVisible(tags.size() > 0);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == b_reset) {
            this.reset(true);
        } else if (e.getSource() == b_reload) {
            // The reload goes through the button's execute wrapper. Once the tags are rebuilt, the
            // vault itself is reloaded through the callback.
            b_reload.execute(new Runnable() {
                @Override
                public void run() {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            vault.reload(true);
                        }
                    };
                    try {
                        reload(r);
                    } catch (IxtaroTokenExpiredException e) {
                        ASCommon.warning(e);
                        ASWindow.getWindow().tokenExpired();
                    }
                }
            });
        } else if (e.getSource() == b_hide) {
            // Hiding is delegated to the vault's media filter panel rather than done here.
            this.vault.getMediaFilterPanel().setFilterAllTags(false);
        }
    }

    /**
     * The filler label is always added last, so a count above 1 means at least one tag panel
     * exists. A rebuild that yields no tag panels still reports false.
     */
    public boolean built() {
        if (1 < p_content.getComponentCount()) {
            return true;
        }
        return false;
    }

}
