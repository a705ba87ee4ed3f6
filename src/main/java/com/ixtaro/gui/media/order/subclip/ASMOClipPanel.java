/*
 * Provides the order panel for having lab staff cut sub clips and still images out of a single
 * video. compatible() gates the order: the dialog must hold exactly one media, of type "vid", with
 * a proxy. buildContentPanel then creates the clip list for that media and attaches an "Add" row
 * above it. At submit time, compileSubordersData turns every clip in that list into its own JSON
 * suborder. It depends on buildContentPanel having created clip_list first.
 */
package com.ixtaro.gui.media.order.subclip;

import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.widget.ASListWidget;
import com.ixtaro.gui.media.order.ASMediaOrderDialog;
import com.ixtaro.gui.media.order.common.ASMediaOrderPanel;
import com.ixtaro.gui.media.order.common.ASOrderOutputOption;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

import org.json.simple.JSONObject;

public class ASMOClipPanel extends ASMediaOrderPanel {

    private static final long serialVersionUID = -1198390250033341359L;

    /**
     * Passed to the superclass as the panel title and returned by getOrderName, which also titles
     * every warning dialog shown here.
     */
    public static final String NAME = "Manual clip/still extraction";
    
    /**
     * Each clip suborder carries 350 and each still suborder carries 351; getArticleNumber reports
     * 350 for the panel as a whole.
     */
    public static final int ARTICLE_NUMBER_CLIP  = 350;
    public static final int ARTICLE_NUMBER_STILL = 351;

    /**
     * Created in buildContentPanel; until then it is null and compileSubordersData would throw a
     * NullPointerException.
     */
    ASMediaClipListWidget clip_list;
    ASButton b_add_clip;
    ASButton b_add_still;

    public ASMOClipPanel(ASMediaOrderDialog mod, int selected_article_number) {
        super(mod, NAME, "Have ixtaro lab staff manually extract clips and still images from your video footage.", ASGUI.getMatIcon("content_copy", 40), ASGUI.getEmptyIcon(), selected_article_number);
    }

    /**
     * Returns the first media of the dialog, which is valid once compatible() has confirmed there
     * is exactly one; on an empty list get(0) throws IndexOutOfBoundsException.
     */
    public ASMedia getMedia() {
        return this.mod.getMedias().get(0);
    }

    @Override
    public boolean multiple() {
        return true;
    }

    @Override
    public int getArticleNumber() {
        return ARTICLE_NUMBER_CLIP;
    }

    @Override
    public boolean compatible() throws IxtaroTokenExpiredException {
        // The checks run in this order and the first failure warns and returns false, so a
        // selection of zero or several media never reaches get(0) below.
        if (this.mod.getMedias().size() != 1) {
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please choose exactly one media file!", this.getOrderName(), ASOptionPane.WARNING_MESSAGE);
            return false;
        }
        ASMedia media = this.mod.getMedias().get(0);
        // Case-insensitive, so "VID" passes as well as "vid".
        if (media.getMediaType().equalsIgnoreCase("vid") == false) {
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "'" + media.name + "' is not a video media file!", this.getOrderName(), ASOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (media.hasProxy(1) == false) {
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "'" + media.name + "' has no video proxy - cannot provide a video player!", this.getOrderName(), ASOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    @Override
    protected String getMessageHeaderText() {
        return "Please let us know more how you want the clips and still images exported:";
    }

    @Override
    protected ASOrderOutputOption[] getOutputOptions() {
        // All four options are offered, with deliver chosen by default in getPreferredOutput.
        return new ASOrderOutputOption[] {
        OUTPUT_DEFAULT,
                OUTPUT_DELIVER,
                OUTPUT_INGEST,
                OUTPUT_CUSTOM_LOCATION };
    }
    
    @Override
    protected ASOrderOutputOption getPreferredOutput() {
            return OUTPUT_DELIVER;
    }

    @Override
    protected void buildContentPanel(ASPanel p_content, GridBagConstraints c) {

        ASPanel p_add_clip = new ASPanel(new GridBagLayout());
        GridBagConstraints c2 = new GridBagConstraints();
        // One constraints object is reused for every cell; REMAINDER height plus vertical fill
        // keeps the label and both buttons in a single full-height row.
        c2.gridheight = GridBagConstraints.REMAINDER;
        c2.fill = GridBagConstraints.VERTICAL;
        c2.insets.top = 10;
        c2.insets.left = 10;
        p_add_clip.add(new ASLabel("Add:"), c2);
        // The inset change carries forward to every later cell, so only the label gets the 10 px
        // gap and the buttons sit 2 px apart.
        c2.insets.left = 2;
        p_add_clip.add(this.b_add_clip = new ASButton("CLIP", ASGUI.getMatIcon("movie", 16)), c2);
        this.b_add_clip.setTransparentBackground(true);
        this.b_add_clip.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
            }
        });
        p_add_clip.add(this.b_add_still = new ASButton("STILL", ASGUI.getMatIcon("panorama", 16)), c2);
        this.b_add_still.setTransparentBackground(true);
        this.b_add_still.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
            }
        });
        
        // This trailing empty label ends the row and takes all spare width through weightx, which
        // pushes the label and buttons to the left edge.
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.weightx = 100;
        p_add_clip.add(new ASLabel(), c2);

        // The caller's constraints are borrowed so the list gets most of the vertical space, then
        // reset to 1 below so components added later with c do not inherit the 200 weight.
        c.weighty = 200;
        p_content.add(this.clip_list = new ASMediaClipListWidget(this.mod, this.getMedia()), c);
        // The list is configured as non-checkable, with no context menu and removable rows, before
        // build() is called; the add row is attached only after building.
        this.clip_list.setProperty(ASListWidget.PROP_CHECKABLE, false);
        this.clip_list.setProperty(ASListWidget.PROP_CONTEXT_MENU, ASListWidget.PROP_CONTEXT_MENU_NONE);
        this.clip_list.setProperty(ASListWidget.PROP_ITEMS_REMOVABLE, true);
        this.clip_list.build();
        this.clip_list.addAdditionalWidget(p_add_clip);
        // Keeps the preferred width but fixes the list height at 200.
        ASGUI.setComponentDimensions(this.clip_list, this.clip_list.getPreferredSize().width, 200);
        c.weighty = 1;

        ButtonGroup bg = new ButtonGroup();
        
    }

    @Override
    protected JComponent updateOrderPanelChild() {

        // Fixes the inherited message area at 200 high while keeping its preferred width.
        ASGUI.setComponentDimensions(this.sp_message, this.sp_message.getPreferredSize().width, 200);

        return null;

    }

    @Override
    protected String getOrderName() {
        return NAME;
    }

    @Override
    protected boolean compileOrderData(JSONObject data) {
        
        return true;
    }

    @Override
    protected ArrayList<JSONObject> compileSubordersData() {

        // With no clips the user is warned and null is returned instead of a list.
        if (this.clip_list.getClips().size() == 0) {
            ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please add at least one clip or still image!", this.getOrderName(), ASOptionPane.WARNING_MESSAGE);
            return null;
        }
        ASMedia media= this.getMedia();
        ArrayList<JSONObject> clips_data= new ArrayList<JSONObject>();
        for (ASMediaClip clip : this.clip_list.getClips()) {
            JSONObject clip_data= new JSONObject();
            // Only TYPE_CLIP counts as a clip; any other type is sent as a still.
            clip_data.put("name", clip.type == ASMediaClip.TYPE_CLIP ? "Sub Clip Extraction" : "Still Image Extraction");
            clip_data.put("article", clip.type == ASMediaClip.TYPE_CLIP ? ARTICLE_NUMBER_CLIP : ARTICLE_NUMBER_STILL);
            JSONObject data= new JSONObject();
            data.put("start", clip.start);
            // The media frame rate travels with the frame numbers, so the receiver can turn start
            // and end into times.
            data.put("fps", media.getFPS());
            if (clip.type == ASMediaClip.TYPE_CLIP) {
                data.put("end", clip.end);
                // Inclusive frame count, for example start 100 and end 149 give a duration of 50.
                data.put("duration", clip.end - clip.start + 1);
            } else {
                data.put("still", true);
            }
            // Presets and the comment are sent only when non-null and non-empty; since the
            // constructors set comment to "", an untouched comment is left out.
            if (clip.high_preset != null && !clip.high_preset.isEmpty()) {
                data.put("high_quality_preset", clip.high_preset);
            }
            if (clip.medium_preset != null && !clip.medium_preset.isEmpty()) {
                data.put("medium_quality_preset", clip.medium_preset);
            }
            if (clip.comment != null && !clip.comment.isEmpty()) {
                data.put("comment", clip.comment);
            }
            clip_data.put("data", data);
            clips_data.add(clip_data);
        }
        return clips_data;
        
    }

}
