/*
 * Runs a modal wizard that either creates a vault title in three steps or opens directly on an
 * edit view for an existing title. In create mode the user first chooses how the title is
 * identified: a local name, an IMDb id looked up through OMDB, or an existing ixtaro master title.
 * The user then names or picks a storage folder and reviews the metadata before ASTitle.create is
 * called. setStep builds the content of each step and stores the chosen OMDB data, master title
 * and folder in fields that later steps read. actionPerformed validates input before every
 * advance, and updateModifyTitleDialog recomputes visibility, labels and the window title after
 * most changes. The created title is published through the static _result, and a folder picked
 * elsewhere can be handed in beforehand through setIntermediateDir.
 */
package com.ixtaro.gui.title;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASGraphQLVariable;
import com.ixtaro.common.ASLogRecord;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.common.IxtaroTokenExpiredException;
import com.ixtaro.common.ObjectId;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASButton;
import com.ixtaro.gui.common.ASCheckBox;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASDialog;
import com.ixtaro.gui.common.ASFileChooserDialog;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASNotificationPanel;
import com.ixtaro.gui.common.ASOptionPane;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASRadioButton;
import com.ixtaro.gui.common.ASScrollPane;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.ASTextPane;
import com.ixtaro.gui.common.ASWindowDecoration;
import com.ixtaro.gui.common.widget.ASWidgetSelectionListener;
import com.ixtaro.gui.list.title.ASTitleListWidget;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.json.simple.JSONObject;

/**
 * The class is its own key, action, item, mouse and widget listener, so one instance handles
 * events from all its controls by comparing the event source.
 */
public class ASModifyTitleDialog extends ASDialog implements KeyListener, ActionListener, ItemListener, MouseListener, ASWidgetSelectionListener {

    private static final long serialVersionUID = -2138671322181456683L;
    
    /**
     * Wizard steps, whose numeric order matters: updateModifyTitleDialog and genTitle compare
     * steps with < and >. STEP_INIT only marks a dialog whose first setStep has not run yet, so
     * that first call never hits the same-step shortcut.
     */
    private static int STEP_INIT = -1;
    private static int STEP_ID = 0;
    private static int STEP_BROWSE = 1;
    private static int STEP_EDIT = 2;
    
    /**
     * prev_synced_master_type holds the title type whose master titles were last loaded into
     * p_master_titles. Its start value of -1 forces the first load.
     */
    private int step, prev_synced_master_type;
    /**
     * Static, so every instance shares it. Each constructor resets it to null and only a
     * successful ASTitle.create sets it, so a cancelled dialog leaves null for getResult.
     */
    public static ASTitle _result;
    private Window parent;
    
    /**
     * Raw OMDB response from the last fetchTitleOMDB call. STEP_EDIT stores it under the "omdb"
     * metadata key of a new title.
     */
    private JSONObject omdb_data;
    /**
     * Poster URL taken from that response, kept only when it begins with "http". STEP_BROWSE loads
     * it into the banner as the default cover.
     */
    private String poster_url;
    /**
     * Image bytes the banner returned for that poster. They are uploaded as the cover after
     * creation when the user chose no cover file.
     */
    private byte[] default_poster_image_data;
    

    /**
     * The title being edited, or null while creating. isEdit() depends only on this field, and
     * only the constructor assigns it.
     */
    ASTitle title;
    /**
     * Storage folder for the new title. It comes from _intermediate_dir, from browse(), or from
     * the typed folder name in STEP_BROWSE, and STEP_EDIT reads its volume and path.
     */
    ASFile dir;
    /**
     * title_data and master_title are filled by setStep(STEP_BROWSE). The shown callers set at
     * most one of them, and STEP_EDIT builds the new title from whichever is set.
     */
    JSONObject title_data;
    ASTitle master_title;
    
    ASNotificationPanel l_notifications;

    ASTitleBanner p_banner;
    ASLabel l_path;
    ASPanel p_header, p_type, p_imdb, p_path, p_tag, p_code;
    ASTextField tf_tag, tf_code;
    ASTextPane tp_type, tp_imdb;
    
    ASScrollPane sp_content;
    ASLabel l_content_filler;
    
    ASPanel p_delete;
    
    ASPanel p_id, p_name_input, p_imdb_input;
    ASLabel l_imbdb_info;
    ASComboBox<String> cb_type;
    ASRadioButton  rb_enter_id, rb_select_master_title, rb_local_title;
    ASLabel l_loading_master_titles;
    ASTextField tf_name, tf_imdb;
    /**
     * This list is never added to the ID panel. setStep(STEP_ID) places it in the sp_content
     * viewport instead.
     */
    ASTitleListWidget p_master_titles;
    
    ASPanel p_browse;
    ASRadioButton rb_create_new_dir, rb_select_dir;
    ASTextField tf_dirname, tf_path;
    ASButton b_browse;
    ASCheckBox cb_populate_template;
    
    ASTitleEditPanel p_edit;

    
    ASButton b_next, b_cancel, b_delete;
    
    /**
     * Folder handed over by setIntermediateDir before construction. The constructor consumes and
     * clears it, so it applies to one dialog only.
     */
    private static ASFile _intermediate_dir;

    
    public ASModifyTitleDialog(Window parent) {
        this(parent, null /* CREATE-STEP 1 */);
    }
    
    /**
     * A null title starts the create wizard at STEP_ID; a non-null title opens the edit view at
     * STEP_EDIT.
     */
    public ASModifyTitleDialog(Window parent, ASTitle title) {
        // A null parent falls back to the application main window as owner. The field still keeps
        // the caller's value, possibly null, which is later passed to the edit panel and a confirm
        // dialog.
        super(parent!=null?parent:ASWindow.getWindow());
        this.parent = parent;
        // Cleared here so getResult never returns a title left over from an earlier dialog.
        _result = null;
        this.dir = null;
        if ( _intermediate_dir!=null ) {
            // A folder name is accepted only if ASTitle.nameToFolder leaves it unchanged apart
            // from letter case. Otherwise the user is warned and the handed-over folder is
            // dropped.
            if ( !_intermediate_dir.getFilename().equalsIgnoreCase(ASTitle.nameToFolder(_intermediate_dir.getFilename())) ) {
                ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please choose a folder with a valid name containg only US letters and no :, and so on!", getTitle(), JOptionPane.WARNING_MESSAGE);
                _intermediate_dir = null;
                return;
            }
            this.dir = _intermediate_dir;
            _intermediate_dir = null;
        }
        this.title = title; // CREATE-STEP 2 - dir in _intermediate_dir
        this.step = STEP_INIT;
        this.prev_synced_master_type = -1;
      
        // Modal, so the owner's other windows are blocked while the wizard is open.
        this.setModal(true);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        ASPanel p_content = ASDialog.createContentPanel(this.getContentPane());
        // Enter and Escape are handled in keyPressed, which reacts only while the content pane
        // itself holds keyboard focus.
        this.getContentPane().addKeyListener(this);
        this.wd = ASWindowDecoration.apply(this, p_content, c);
        
        p_content.add(l_notifications = new ASNotificationPanel(p_content), c);
        c.insets = new Insets(1, 10, 1, 10);       
        // The banner callback marks the edit panel as updated only once p_edit exists, so banner
        // changes made in the earlier create steps are not flagged.
        p_content.add(p_banner = new ASTitleBanner(this, null, true, new Runnable(){
            public void run() {
                if ( p_edit!=null ) {
                    ASTitleEditPanel.setUpdated(true);
                }
            }
        }), c);
        p_banner.setVisible(false);
        c.insets = new Insets(10, 10, 1, 10);        
        p_content.add(p_header = createHeaderPanel(), c);
        c.insets = new Insets(1, 10, 1, 10);
        p_content.add(p_id = createIDPanel(), c);
        p_content.add(p_browse = createBrowsePanel(), c);
        c.weighty = 100;
        // sp_content shows the master-title list in STEP_ID and the edit panel in STEP_EDIT. In
        // STEP_BROWSE it is hidden and l_content_filler takes the vertical space instead.
        p_content.add(sp_content = new ASScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), c);
        sp_content.setOpaque(false);
        sp_content.getViewport().setOpaque(false);
        
        p_content.add(l_content_filler = new ASLabel(), c);
        l_content_filler.setVisible(false);
        
        c.weighty = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.insets = new Insets(1, 1, 1, 1);
        
        JPanel p_buttons = new ASPanel(new FlowLayout());
        b_next = new ASButton("", ASGUI.COLOR_ACTION);
        b_next.addActionListener(this);
        ASGUI.setComponentDimensions(b_next, 125, 30);
        b_cancel = new ASButton("", ASGUI.getMatIcon("clear"), ASGUI.COLOR_CANCEL);
        b_cancel.addActionListener(this);
        ASGUI.setComponentDimensions(b_cancel, 125, 30);
        // On a Mac, Cancel sits to the left of the primary button; other platforms put Next first.
        if ( ASUtil.isMac() ) {
            p_buttons.add(b_cancel);
            p_buttons.add(b_next);
        } else {
            p_buttons.add(b_next);
            p_buttons.add(b_cancel);
        }
    
        p_content.add(p_buttons, c);
        
        // The first setStep is queued on the event dispatch thread so it runs only after the
        // constructor has built every component. setStep and updateModifyTitleDialog both touch
        // tf_imdb, p_master_titles and other fields that must already exist.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    if ( title==null ) {
                        setStep(STEP_ID, null, null);
                        // Focus goes to the IMDb field, because that radio is preselected unless
                        // the user's last creation was a local title.
                        tf_imdb.requestFocus();
                    } else {
                        setStep(STEP_EDIT, null, null);
                    }
                } catch ( Exception e ) {
                    ASCommon.warning(e);
                }
            }
        });
        // The help page depends on the mode: "vault/create" while creating and "vault/manage"
        // while editing.
        wd.setHelpURI("vault/"+(!isEdit()?"create":"manage"));
        this.placeAndShow(1100, 830, true);
    }
    
    /**
     * Must be called before the dialog is constructed for the folder to be picked up. The
     * constructor validates it and then clears it.
     */
    public static void setIntermediateDir(ASFile dir) {
        _intermediate_dir = dir;
    }
    
    /**
     * Builds the read-only summary row of type, IMDb id, path, code and tag. Every row starts
     * hidden, and updateModifyTitleDialog fills the values and controls visibility.
     */
    private ASPanel createHeaderPanel(){
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridheight = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 10, 0, 10);
        // The path column gets twice the extra width of the other columns, with weight 40 against
        // 20.
        c.weightx = 20;
        
        p.add(p_type = ASGUI.createFormPanel("Type:", tp_type = new ASTextPane()), c);
        ASGUI.setComponentDimensions(tp_type, 100, tp_type.getPreferredSize().height);
        p_type.setVisible(false);
        p.add(p_imdb = ASGUI.createFormPanel("IMDB id:", tp_imdb = new ASTextPane()), c);
        ASGUI.setComponentDimensions(tp_imdb, 100, tp_imdb.getPreferredSize().height);
        p_imdb.setVisible(false);

        c.weightx = 40;
        p.add(p_path = ASGUI.createFormPanel("Path:", l_path = new ASLabel("", ASGUI.COLOR_DISABLED)), c);
        p_path.setVisible(false);
        ASGUI.setComponentFont(l_path, ASGUI.getFontName(1), Font.PLAIN, -1);
        c.weightx = 20;
        
        p.add(p_code = ASGUI.createFormPanel("Code(folder):", tf_code = new ASTextField()), c);
        tf_code.setEnabled(false);
        p_code.setVisible(false);
        c.gridwidth = GridBagConstraints.REMAINDER;
        
        p.add(p_tag = ASGUI.createFormPanel("Tag:", tf_tag = new ASTextField()), c);
        tf_tag.setEnabled(false);
        p_tag.setVisible(false);
        
        return p;
    }
    
    /**
     * Maps the combo index back to a type constant. Every entry but the last returns its index;
     * the last returns TYPE_OTHER. For example, with five entries index 2 returns 2 and index 4
     * returns TYPE_OTHER. This relies on createIDPanel adding entries in ascending type order from
     * TYPE_FEATURE.
     */
    protected int getTitleType() {
        int result = cb_type.getSelectedIndex();
        if ( result==cb_type.getItemCount()-1 ) {
            result = ASTitle.TYPE_OTHER;
        } 
        return result;
    }
    
    /**
     * Inverse of getTitleType: TYPE_OTHER selects the last entry, and any other type is used
     * directly as the index. Once the item listener is attached, selecting through this method
     * fires itemStateChanged.
     */
    protected void setTitleType(int type) {
        if ( type!=ASTitle.TYPE_OTHER ) {
            cb_type.setSelectedIndex(type);
        } else {
            cb_type.setSelectedIndex(cb_type.getItemCount()-1);
        }
    }
    
    /**
     * Builds the STEP_ID form. It holds the type combo and one button group of three radios (local
     * project, IMDb id, existing master title), each with its own input. Initial choices come from
     * the user's stored settings.
     */
    private ASPanel createIDPanel(){
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
       
        c.insets = new Insets(10, 10, 1, 10);
        p.add(ASGUI.createFormPanel("Type:", cb_type = new ASComboBox<>()), c);
        for ( int title_type = ASTitle.TYPE_FEATURE; title_type<=ASTitle.TYPE_ARCHIVE; title_type++ ) {
            cb_type.addItem(ASTitle.STR_TYPES[title_type]);
        }
        // "Other" is always the last entry
        cb_type.addItem(ASTitle.STR_TYPES[ASTitle.STR_TYPES.length-1]);
        // Restored before the item listener is attached. This way the initial selection neither
        // writes the setting back nor calls updateModifyTitleDialog while the rest of the form is
        // still unbuilt.
        setTitleType(ASCommon.getUser().getIntSetting("title-create-type", ASTitle.TYPE_FEATURE));
        cb_type.addItemListener(this);
        
        c.insets = new Insets(10, 10, 1, 10);
        // prev_local reflects the route of the last creation: actionPerformed stores true for a
        // local title and false for either IMDb route.
        boolean prev_local = ASCommon.getUser().getBoolSetting("title-create-local", false);
        ButtonGroup bg = new ButtonGroup();
        p.add(ASGUI.createSplitPanel(rb_local_title = new ASRadioButton("New title project", false), new ASLabel("Not linked to an IMDb title", ASGUI.COLOR_TEXT_DISABLED)), c);
        if ( prev_local ) {
            rb_local_title.setSelected(true);
        }
        rb_local_title.addActionListener(this);
        bg.add(rb_local_title);
        p.add(p_name_input = ASGUI.createFormPanel("Name:", 80, tf_name=new ASTextField(), Integer.MAX_VALUE), c);
        tf_name.enlarge();
        
        c.insets = new Insets(10, 10, 1, 10);
        p.add(rb_enter_id = new ASRadioButton("New IMDb linked title:", true), c);
        if ( !prev_local ) {
            rb_enter_id.setSelected(true);
        }
        rb_enter_id.addActionListener(this);
        bg.add(rb_enter_id);
        c.insets = new Insets(5, 35, 1, 10);
        
        // The link label opens the IMDb site through ASUtil.openURL on mouse press, so the user
        // can look up an id or copy a title URL.
        ASLabel l_imdb_link = new ASLabel("<html>&nbsp;&nbsp;&nbsp;&nbsp;<a style='color: e0e0ff;' href='#'>imdb.com</a></html>", ASGUI.getMatIcon("open_in_new"), SwingConstants.LEFT);
        l_imdb_link.setHorizontalTextPosition(SwingConstants.LEFT);
        l_imdb_link.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                ASUtil.openURL("https://imdb.com/");
            }
        });
        p.add(p_imdb_input = ASGUI.createFormPanel("IMDb id:", 80, tf_imdb=new ASTextField(), Integer.MAX_VALUE, l_imdb_link), c);
        tf_imdb.enlarge();
        c.insets = new Insets(5, 35, 1, 10);
        p.add(l_imbdb_info = new ASLabel(
                "ixtaro titles are based on IMDb id:s, they can be obtained by finding the movie"+
                        " at https://www.imdb.com and paste the URL.", ASGUI.COLOR_TEXT_DISABLED), c);
        ASGUI.setComponentFont(l_imbdb_info, null, Font.ITALIC, -1);
        c.insets = new Insets(10, 10, 1, 10);
        p.add(rb_select_master_title = new ASRadioButton("Select an existing ixtaro title:", false), c);
        rb_select_master_title.addActionListener(this);
        bg.add(rb_select_master_title);
        // Spinner that actionPerformed shows while master titles load;
        // conditionalSyncMasterTitlesAsync hides it again.
        p.add(l_loading_master_titles = new ASLabel("Loading...", ASGUI.getSpinnerIcon(), ASGUI.COLOR_TEXT_INACTIVE));
        l_loading_master_titles.setVisible(false);
        c.gridheight = GridBagConstraints.REMAINDER;
        p_master_titles = new ASTitleListWidget(this);
        p_master_titles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selections in this list reach widgetsSelected, which selects the master radio and aligns
        // the type combo.
        p_master_titles.setListSelectionListener(this);
        p_master_titles.build();
        p_master_titles.setVisible(false);
        return p;
    }
    
    
    /**
     * Builds the STEP_BROWSE form: either a new folder name on default storage or an existing
     * folder chosen with browse(). The path field is read-only, so only browse() or a preset dir
     * fills it.
     */
    private ASPanel createBrowsePanel(){
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        
        c.insets = new Insets(1, 10, 1, 10);        
        ButtonGroup bg = new ButtonGroup();
        p.add(rb_create_new_dir = new ASRadioButton("Create new title folder at storage:"), c);
        bg.add(rb_create_new_dir);
        p.add(tf_dirname = new ASTextField(), c);
        tf_dirname.enlarge();
        c.insets = new Insets(10, 10, 1, 10);
        p.add(rb_select_dir = new ASRadioButton("Use existing folder at storage:"), c);
        bg.add(rb_select_dir);
        ASPanel p_select = new ASPanel(new GridBagLayout());
        GridBagConstraints c2 = ASGUI.createDefaultGridbagconstraints();
        c2.gridheight = GridBagConstraints.REMAINDER;
        p_select.add(new ASLabel("Path: "), c2);
        c2.weightx = 100;
        p_select.add(tf_path = new ASTextField(), c2);
        tf_path.setEnabled(false);
        c2.weightx = 0;
        c2.gridwidth = GridBagConstraints.REMAINDER;
        p_select.add(b_browse = new ASButton("", ASGUI.getMatIcon("more_horiz"), ASGUI.COLOR_ACTION), c2);
        b_browse.addActionListener(this);
        c.insets = new Insets(1, 10, 1, 10);
        p.add(p_select, c);
        // A folder handed over through setIntermediateDir preselects the existing-folder option.
        // dir is already set here because the constructor assigns it before building the panels.
        if ( dir!=null ) {
            rb_select_dir.setSelected(true);
            tf_path.setText(dir.toStringPath());
        } else {
            rb_create_new_dir.setSelected(true);
            tf_path.setText("Please choose a directory");
        }
        c.insets = new Insets(20, 10, 0, 10);
        c.gridheight = GridBagConstraints.REMAINDER;
        p.add(cb_populate_template = new ASCheckBox("Apply title template folder structure", true), c);
        // The initial state comes from the stored setting, and actionPerformed writes it back
        // whenever the box is toggled.
        cb_populate_template.setSelected(ASCommon.getUser().getBoolSetting("title-create-populate", true));
        cb_populate_template.addActionListener(this);
        return p;
    }
     
    /**
     * Edit mode is fixed at construction, since only the constructor assigns the field.
     */
    private boolean isEdit(){
        if ( title != null ) {
            return true;
        }
        return false;
    }
    
    /**
     * An edited title keeps its stored local flag. During creation the local radio decides, and
     * updateModifyTitleDialog forces that radio on for types without IMDb support.
     */
    private boolean isLocal(){
        return isEdit() ? title.local : rb_local_title.isSelected();
    }
    
    protected boolean isProgressDialog() {
        return false;
    }
    
    /**
     * Fetches the record for an IMDb id through ASCommon.restOMDB and maps it to the fields later
     * passed to new ASTitle(title_data). It returns null after queueing a warning if the request
     * fails, the response has an "Error" or "message" key, or a field cannot be parsed. omdb_data
     * is replaced on every call, but poster_url only when parsing gets that far.
     */
    private JSONObject fetchTitleOMDB(String omdb) {
        JSONObject title_data = null;
        omdb_data = ASCommon.restOMDB(omdb);
        String error_message = null;
        if ( omdb_data==null ) {
            error_message =  "Could not fetch data from OMDB, please double check that the link is correct! Details: "+ASCommon.getLastError();
        } else if ( omdb_data.containsKey("Error") ) {
            error_message = ASUtil.jsonGetString(omdb_data, "Error");
        } else if ( omdb_data.containsKey("message")){
            error_message = ASUtil.jsonGetString(omdb_data, "message");
        } else {
            ASCommon.info("OMDB response: "+omdb_data);
            try {
                title_data = new JSONObject();
                title_data.put("imdb", omdb);
                title_data.put("name", ASUtil.jsonGetString(omdb_data, "Title"));
                String released = ASUtil.jsonGetString(omdb_data, "Released");
                // The year is the last space-separated token of "Released", so "16 Jul 2010" gives
                // 2010. A non-numeric last token throws, and the catch below turns that into the
                // error message.
                title_data.put("year", Integer.parseInt(released.substring(released.lastIndexOf(' ')+1)));
                String runtime = ASUtil.jsonGetString(omdb_data, "Runtime");
                // Only the leading number of "Runtime" is used, read as minutes. "148 min" gives 2
                // hours and 28 minutes, stored as "2:28:00", while "125 min" becomes "2:5:00".
                if ( runtime!=null && runtime.length()>0 && !runtime.toLowerCase().equalsIgnoreCase("n/a")){
                    String[] parts = runtime.split(" ");
                    int hours = Integer.parseInt(parts[0])/60;
                    int minutes = Integer.parseInt(parts[0])%60;
                    title_data.put("runTime", ""+hours+":"+minutes+":00");
                }
                // Only the first genre is kept, so "Drama, Crime" gives "Drama". Actors are stored
                // one per line by turning each ", " into a newline.
                title_data.put("genre", ASUtil.jsonGetString(omdb_data, "Genre").split(",")[0]);
                title_data.put("directors", ASUtil.jsonGetString(omdb_data, "Director"));
                String actors = ASUtil.jsonGetString(omdb_data, "Actors");
                title_data.put("actors", actors.replaceAll(", ", "\n"));
                title_data.put("longSummary", ASUtil.jsonGetString(omdb_data, "Plot"));
                title_data.put("rating", ASUtil.jsonGetString(omdb_data, "imdbRating"));
                
                String country = ASUtil.jsonGetString(omdb_data, "Country");
                // The country is stored only when ASTagValue.get resolves it, and what is saved is
                // the tag's value, not the raw OMDB text.
                ASTagValue tv_country = ASTagValue.get(country, true);
                if ( tv_country!=null ) {
                    title_data.put("country", tv_country.value);
                }
                poster_url = ASUtil.jsonGetString(omdb_data, "Poster");
                // A poster value that does not start with "http" is treated as no poster.
                if ( poster_url!=null && !poster_url.startsWith("http") ) {
                    poster_url = null;
                }
            } catch ( Exception e ) {
                // Any exception during the mapping, such as a non-numeric year, becomes a
                // user-facing error instead of propagating.
                ASCommon.warning(e);
                error_message = "Could not extract data from OMDB response: "+e;
            }
        }
        if ( error_message!=null ) {
            final String em = error_message;
            // The warning is queued with invokeLater so it appears on the event dispatch thread
            // whichever thread calls this method. The caller only sees null and stays on STEP_ID.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ASOptionPane.showMessageDialog(ASModifyTitleDialog.this.getASDialog(), em, "Create title", JOptionPane.WARNING_MESSAGE);
                }
            });
            return null;
        }
        return title_data;
    }
    
    /**
     * Lets the user pick an existing folder and accepts it only after three checks. Its name must
     * be unchanged by nameToFolder (ignoring case), ASUtil.safeFilename must accept the path, and
     * no known title's path may be a prefix of it. Only an accepted folder replaces dir and the
     * path field; cancelling or a rejected choice leaves both unchanged.
     */
    private void browse() {
        ASFileChooserDialog fc = new ASFileChooserDialog(ASWindow.getWindow(), null, true);

        fc.setDialogTitle("Choose the base folder for title:");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(false);        
        fc.setApproveButtonText("Choose");
        
        int returnVal = fc.showOpenDialog();
        if ( returnVal== JFileChooser.APPROVE_OPTION ){
            ASFile dir = fc.getSelectedPath();
            if ( !dir.getFilename().equalsIgnoreCase(ASTitle.nameToFolder(dir.getFilename())) ) {
                ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please choose a folder with a valid name containg only US letters and no :, and so on!", getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if ( !ASUtil.safeFilename(dir.path) ) {
                ASOptionPane.showMessageDialog(ASWindow.getWindow(), "The title folder name is not compatible with the ixtaro storage platform: "+dir.path, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The prefix test rejects a title's own folder and every folder below it. For example,
            // a title at "/films/A" blocks "/films/A/extras".
            for ( ASTitle a_title : ASTitle.getTitles() ) {
                if ( dir.path.startsWith(a_title.path) ) {
                    ASOptionPane.showMessageDialog(ASWindow.getWindow(), "A title already exists at '"+dir.toStringPath()+"': "+a_title.name, getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            this.dir = dir;
            tf_path.setText(dir.toStringPath());
        }
    }
    
    
    /**
     * Wraps the title edit panel and puts a delete row below it. b_delete is created here, so it
     * exists only after the first STEP_EDIT, and updateModifyTitleDialog shows p_delete only when
     * editing.
     */
    private ASPanel createEditPanel(ASPanel p_edit){
        ASPanel p = new ASPanel(new GridBagLayout());
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.insets = new Insets(0, 0, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        c.weighty = 100;
        p.add(p_edit, c);

        c.gridheight = GridBagConstraints.REMAINDER;
        c.weighty = 1;
        b_delete = new ASButton("Delete title", ASGUI.getMatIcon("delete"), ASGUI.COLOR_ERROR_BG);
        b_delete.addActionListener(this);
        ASGUI.setComponentDimensions(b_delete, 125, 30);
        p.add(p_delete = ASGUI.createFormPanel(b_delete, 150, new ASLabel("Danger zone: delete the title from your vault", ASGUI.COLOR_TEXT_INACTIVE)), c);
        
        return p;
    }
    
    /**
     * Loads the master titles for the selected type unless that type was the last one loaded, then
     * hands the list to p_master_titles on the event dispatch thread. actionPerformed calls this
     * from a new thread, so the fetch runs off the event dispatch thread.
     */
    protected void conditionalSyncMasterTitlesAsync(){
        if ( prev_synced_master_type != getTitleType() ) {
            final ArrayList<ASTitle> result = ASTitle.fetchMasterTitles(getTitleType());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    l_loading_master_titles.setVisible(false);
                    p_master_titles.sync(result);
                }
            });
            // Because the type is recorded, reselecting the master radio for the same type skips
            // the fetch and only hides the spinner.
            prev_synced_master_type = getTitleType();
        } else  {
            l_loading_master_titles.setVisible(false);
        }
    }
    
    

    
    /**
     * Switches to a wizard step: rebuilds the content for that step, records the step and
     * refreshes the dialog. Requesting the current step does nothing. The title_data and
     * master_title arguments are used only for STEP_BROWSE, which stores them for STEP_EDIT and
     * getTitleName.
     */
    private void setStep(int step, JSONObject title_data, ASTitle master_title){
        ASCommon.debug("setStep("+step+")");
        if (step ==  this.step) {
            return;
        }
        
        if ( step == STEP_ID ) {
            sp_content.setViewportView(p_master_titles);
            
        } else if ( step == STEP_BROWSE ) {
            this.title_data = title_data;
            this.master_title = master_title;
            String dirname = "";
            // The suggested folder name comes from the OMDB name, from the typed name for a local
            // title (passed as the default when title_data gives no name), or from the master
            // title. It is then normalized with nameToFolder before being shown.
            if ( master_title==null ) {
                dirname = ASUtil.jsonGetString(title_data, "name", tf_name.getText());
            } else {
                dirname = master_title.name;
                // The banner is locked for an imported master title. New titles keep it editable,
                // and their chosen cover and banner files are uploaded after creation.
                p_banner.setEditable(false);
            }
            tf_dirname.setText(ASTitle.nameToFolder(dirname));
            p_banner.setTitle(master_title);
            // The OMDB poster becomes the default cover only for a title built from OMDB data. Its
            // bytes are kept for upload after creation.
            if ( master_title==null && poster_url!=null ) {
                default_poster_image_data = p_banner.setDefaultCoverURL(poster_url);
            }
                
            // The master list is swapped out of the viewport; updateModifyTitleDialog also hides
            // the scroll pane itself in this step.
            sp_content.setViewportView(new ASLabel());
            tp_type.setText(ASTitle.strType(getTitleType()));
            p_type.setVisible(true);
          
        } else if ( step == STEP_EDIT ) {
            // In create mode the new title is assembled from whichever source STEP_BROWSE stored:
            // OMDB data first, then the master title, otherwise a blank local title.
            if ( !isEdit() ) {
                // This local variable shadows the field, so the field stays null and isEdit()
                // keeps returning false. That is what makes the final Next create a title rather
                // than just close.
                ASTitle title = null;
                if ( this.title_data!=null ) {
                    title = new ASTitle(this.title_data);
                    if ( title.metadata==null ) {
                        title.metadata = new JSONObject();
                    }
                    // The full OMDB response is saved in metadata so that editing the title later
                    // can recover the poster URL from it.
                    title.metadata.put("omdb", omdb_data);
                } else if ( this.master_title!=null ) {
                    // The master title object itself is reused, so the code, volume and path set
                    // below are written onto it.
                    title = this.master_title;
                } else {
                    title = new ASTitle();
                    title.name = tf_name.getText();
                    // An empty name falls back to the folder's filename.
                    if ( title.name.length()==0 ) {
                        title.name = dir.getFilename();
                    }
                    title.metadata = new JSONObject();
                }
                // updateModifyTitleDialog already filled tf_code with the folder's last path
                // segment.
                title.code = tf_code.getText();
                
                // dir is non-null here because STEP_BROWSE advances only once a folder has been
                // chosen or built.
                title.volume = this.dir.volume;
                title.path = this.dir.path;
                
                sp_content.setViewportView(createEditPanel(p_edit = new ASTitleEditPanel(parent, title, l_notifications)));
            } else {
                // In edit mode the header values come from the stored title. A poster URL saved
                // under metadata "omdb" becomes the banner's default cover when it starts with
                // "http".
                tp_imdb.setText(title.imdb);
                tp_type.setText(title.strType());
                sp_content.setViewportView(createEditPanel(p_edit = new ASTitleEditPanel(parent, title, l_notifications)));
                p_banner.setTitle(title);
                JSONObject omdb = ASUtil.jsonGetJSON(title.metadata, "omdb");
                if ( omdb!=null ) {
                    String poster_url = ASUtil.jsonGetString(omdb, "Poster");
                    if ( poster_url!=null && !poster_url.startsWith("http") ) {
                        poster_url = null;
                    }
                    if ( poster_url!=null ) {
                        p_banner.setDefaultCoverURL(poster_url);
                    }
                }
            }
        }
        
        // The step is recorded before the refresh because updateModifyTitleDialog derives all
        // visibility from it.
        this.step = step;
        
        updateModifyTitleDialog();
    }
    
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
    }
    
    
    //**********************************************
    //                 KeyListener
    //**********************************************
    public void keyPressed(KeyEvent e) {
        // Enter goes through b_next.doClick, so it runs the same validation as clicking Next.
        // Escape closes without creating anything.
        if (e.getKeyCode()==KeyEvent.VK_ENTER) {
            b_next.doClick();
        } else if ( e.getKeyCode()==KeyEvent.VK_ESCAPE ){
            this.setVisible(false);
            dispose();
        }
    }

    public void keyReleased(KeyEvent e) {

    }

    public void keyTyped(KeyEvent e) {

    }
    

    /**
     * Stores the chosen type so the next dialog starts with it, saving the last entry as
     * TYPE_OTHER just as getTitleType does. The refresh runs for every item event, deselection
     * included, because the type decides which identification options are offered.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if ( e.getSource() == cb_type ) {
            if ( e.getStateChange()==ItemEvent.SELECTED ) {
                ASCommon.getUser().setSetting("title-create-type", cb_type.getSelectedIndex()!=cb_type.getItemCount()-1?cb_type.getSelectedIndex():ASTitle.TYPE_OTHER);
            }
        }
        updateModifyTitleDialog();

    }
    /**
     * Handles every button, radio and checkbox click by its source. Next validates the current
     * step and only then advances through b_next.execute; a failed check shows a warning and
     * returns, leaving the step unchanged. Exceptions not handled inside a branch are caught and
     * logged at the end.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
        if ( e.getSource()== b_browse ) {
            // Pressing the browse button implies the existing-folder option.
            if ( !rb_select_dir.isSelected() ){
                rb_select_dir.setSelected(true);
            }
            browse();
        } else if ( e.getSource()== b_next ) {
            l_notifications.hideNotification();
            if ( step==STEP_ID ) {
                // For a local title the name must be non-empty after trimming, and fetchTitle must
                // find no workspace title with that name yet.
                if ( rb_local_title.isSelected() ) {
                    String name = tf_name.getText().trim();
                    if ( name.length()<=0 ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter title name!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
                    vars.add(new ASGraphQLVariable("name", name));
                    ASTitle title = ASTitle.fetchTitle(vars);
                    if ( title!=null ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "A title named that already exixsts!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // A local title has no IMDb id, so the header's id is cleared.
                    tp_imdb.setText("");
                    ASCommon.getUser().setSetting("title-create-local", true);
                    b_next.execute(new Runnable() {
                        public void run() {
                            setStep(STEP_BROWSE, null, null);
                        }
                    });
                } else if ( rb_enter_id.isSelected() ) {
                    String imdb = tf_imdb.getText().trim();
                    // Input of 8 characters or fewer is rejected before any parsing, so a
                    // 9-character id such as "tt1234567" is the shortest accepted.
                    if ( imdb.length()<=8 ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a valid IMDB id!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    if ( imdb.startsWith("http") ) {
                        int idx_title = imdb.indexOf("/title/");
                        if ( 0 < idx_title ) {
                            imdb = imdb.substring(idx_title+7);
                            int idx_end = imdb.indexOf('/');
                            if ( 0 < idx_end ) {
                                imdb = imdb.substring(0, idx_end);
                            }
                        }
                    }
                    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
                    vars.add(new ASGraphQLVariable("imdb", imdb));
                    // If ixtaro already has a master title for this id, it is imported instead of
                    // querying OMDB. Otherwise the OMDB fetch runs inside b_next.execute, and a
                    // null result keeps the dialog on STEP_ID.
                    final ASTitle master_title = ASTitle.fetchMasterTitle(vars);
                    if ( master_title!=null ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Title with IMDB id '"+imdb+"' already known to ixtaro platform and will be imported:"+master_title.name+"("+master_title.id+")", "New title", JOptionPane.WARNING_MESSAGE);
                        tp_imdb.setText(master_title.imdb);
                        ASCommon.getUser().setSetting("title-create-local", false);
                        b_next.execute(new Runnable() {
                            public void run() {
                                setStep(STEP_BROWSE, null, master_title);
                            }
                        });
                        return;
                    } else {
                        tp_imdb.setText(imdb);
                        ASCommon.getUser().setSetting("title-create-local", false);
                        final String imdb_ = imdb;
                        b_next.execute(new Runnable() {
                            public void run() {
                                final JSONObject title_data = fetchTitleOMDB(imdb_);
                                if ( title_data==null ) {
                                    return;
                                }
                                setStep(STEP_BROWSE, title_data, null);
                            }
                        });
                    }
                } else if ( rb_select_master_title.isSelected() ) {
                    // For an existing master title, the workspace must not already hold a title
                    // with the same IMDb id, the same id or the same name. Each match aborts with
                    // its own warning.
                    final ASTitle master_title = p_master_titles.getSelectedTitle();
                    if ( master_title==null ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Please select a title from the list!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
                    vars.add(new ASGraphQLVariable("imdb", master_title.imdb));
                    ASTitle title_test = ASTitle.fetchTitle(vars);
                    if ( title_test!=null ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Title with IMDB id '"+master_title.imdb+"' already exists in your workspace: "+title_test.name+"("+title_test.id+")", "New title", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    vars = new ArrayList<ASGraphQLVariable>();
                    vars.add(new ASGraphQLVariable("id", master_title.id));
                    title_test = ASTitle.fetchTitle(vars);
                    if ( title_test!=null ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Title with ID '"+master_title.id+"' already exists in your workspace: "+title_test.name+"("+title_test.id+")", "New title", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    vars = new ArrayList<ASGraphQLVariable>();
                    vars.add(new ASGraphQLVariable("name", master_title.name));
                    title_test = ASTitle.fetchTitle(vars);
                    if ( title_test!=null ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Title with name '"+master_title.name+"' already exists in your workspace: "+title_test.name+"("+title_test.id+")", "New title", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    tp_imdb.setText(master_title.imdb);
                    ASCommon.getUser().setSetting("title-create-local", false);
                    b_next.execute(new Runnable() {
                        public void run() {
                            setStep(STEP_BROWSE, null, master_title);
                        }
                    });
                }
            } else if ( step == STEP_BROWSE ) {
                // For a new folder, the name must be non-empty and unchanged by nameToFolder. A
                // folder that already exists needs the user's confirmation.
                if ( rb_create_new_dir.isSelected() ) {
                    String dirname = tf_dirname.getText().trim();
                    if ( dirname.length()==0 ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter the name of the title folder!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    if ( !dirname.equalsIgnoreCase(ASTitle.nameToFolder(dirname)) ) {
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please enter a title folder name with containg only US letters and no letters like :,!", "Media title creation", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    
                    // The path is resolved on the default volume; a null path means the default
                    // storage could not be determined.
                    this.dir = ASFile.identifyPath("volume=(default)/"+tf_dirname.getText(), null);
                
                    if ( this.dir.path==null ) {
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "An internal error occurred - could not evaluate default storage! Please try again later", "Media title creation", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    
                    JSONObject payload = new JSONObject();
                    payload.put("path", dir.toStringPathID());
                    payload.put("op", "exists");
                    // Asks the workspace file service whether the folder already exists. If
                    // checkResponse returns false, the question is skipped and the step still
                    // advances.
                    JSONObject response = ASCommon.eventGET("workspace/file", payload, ASCommon.getWorkspace().getID());
                
                    if ( ASGUI.checkResponse(response, "Could not check folder '"+dir.toStringPath()+"' existence on storage!", "Create title") ) {
                        boolean exists = ASUtil.jsonGetBool(response, "result");
                        if ( exists ) {
                            // Any answer other than the first option (0) cancels the advance.
                            if ( 0!=ASOptionPane.showConfirmDialog(parent, "The project folder '"+dir.toStringPath()+"' already exists at storage, proceeed anyway?'", "Create project") ) {
                                return;
                            }
                        }
                    }
                } else if ( dir==null ) {
                    // For an existing folder, dir must have been set by browse() or handed over
                    // through setIntermediateDir.
                    ASOptionPane.showMessageDialog(this.getASDialog(), "Please choose the existing title folder!", getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                b_next.execute(new Runnable() {
                    public void run() {
                        setStep(STEP_EDIT, null, null);
                    }
                });
            } else if ( step==STEP_EDIT ) {
                // In edit mode Next only closes the dialog.
                if ( isEdit() ) {
                    this.setVisible(false);
                    dispose();
                    return;
                } else {
                    // Final checks before creation: linked titles need an IMDb id, the code must
                    // be unchanged by nameToFolder, the tag must be non-empty without a space
                    // character, and the edit panel's title name must be non-empty.
                    if ( !isLocal() ) {
                        String imdb = tp_imdb.getText().trim();
                        if ( imdb.length()==0 ) {
                            ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a valid IMDB id!", getTitle(), JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                    }
                    final String code = tf_code.getText().trim();
                    if ( code.length()==0 ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a valid code/folder/API name!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    if ( !code.equalsIgnoreCase(ASTitle.nameToFolder(code)) ) {
                        ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Please choose a code containg only US letters and no :, and so on!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    final String tag = tf_tag.getText().trim();
                    if ( tag.length()==0 || -1 < tag.indexOf(' ') ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a valid tag, withput whitespace!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    if ( p_edit.getTitleName().length()==0 ) {
                        ASOptionPane.showMessageDialog(this.getASDialog(), "Please enter a valid title name!", getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    
                    b_next.execute(new Runnable() {
                        public void run() {
                            try {
                                // The edit panel's fields are extended with the wizard's own
                                // choices. populate is added only when the box is checked, so an
                                // unchecked box sends no value at all.
                                ArrayList<ASGraphQLVariable> vars = p_edit.getData();
                                vars.add(new ASGraphQLVariable("type", getTitleType()));
                                vars.add(new ASGraphQLVariable("volume", new ObjectId(dir.volume)));
                                vars.add(new ASGraphQLVariable("path", dir.path));
                                vars.add(new ASGraphQLVariable("code", code));
                                vars.add(new ASGraphQLVariable("local", isLocal()));
                                vars.add(new ASGraphQLVariable("tag", tag));
                                if ( cb_populate_template.isSelected() ) {
                                    vars.add(new ASGraphQLVariable("populate", true));
                                }
                                // On success _result is set before the dialog closes, so getResult
                                // returns the new title. An IxtaroException leaves the dialog open
                                // with the error in its notification panel, so the user can retry.
                                _result = ASTitle.create(vars);
                                ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Successfully created title: "+_result.name+"("+_result.id+")!");
                                
                                // Only titles not imported from a master title get artwork
                                // uploads. A user-chosen cover file wins over the OMDB poster
                                // bytes for the "lr" proxy, and a chosen banner file becomes the
                                // "ban" proxy. Upload failures are logged, an expired token also
                                // notifies the main window, and the dialog closes either way.
                                if ( master_title==null ) {
                                    // New title
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            ASTitleCoverLabel cover = p_banner.getCover();
                                            java.io.File f_cover = cover.getUserCoverFile();
                                            ASTitle result = _result;
                                            if ( f_cover!= null || default_poster_image_data!=null ) {
                                                try {
                                                    if ( f_cover!= null ) {
                                                        result.createProxy(0, "lr", null, f_cover);
                                                    } else {
                                                        result.createProxy(0, "lr", default_poster_image_data, null);
                                                    }
                                                } catch ( IxtaroTokenExpiredException tee ) {
                                                    ASCommon.warning(tee);
                                                    ASWindow.getWindow().tokenExpired();
                                                } catch (IxtaroException e) {
                                                    ASCommon.warning(e);
                                                }
                                            }
                                            java.io.File f_banner = p_banner.getBannerFile();
                                            if ( f_banner!=null ) {
                                                try {
                                                    result.createProxy(0, "ban", null, f_banner);
                                                } catch ( IxtaroTokenExpiredException tee ) {
                                                    ASCommon.warning(tee);
                                                    ASWindow.getWindow().tokenExpired();
                                                } catch (IxtaroException e) {
                                                    ASCommon.warning(e);
                                                }
                                            }
                                            // The fetched-title cache is invalidated only on this
                                            // route, after the uploads.
                                            ASTitle.invalidateFetchedTitles();
                                            ASModifyTitleDialog.this.setVisible(false);
                                            ASModifyTitleDialog.this.dispose();
                                        }
                                    });
        
                                }else {
                                    ASModifyTitleDialog.this.setVisible(false);
                                    ASModifyTitleDialog.this.dispose();
                                }
                            } catch ( IxtaroException e ) {
                                l_notifications.showNotification(ASLogRecord.ERROR, ""+e);
                            } catch (IxtaroTokenExpiredException e1) {
                                ASCommon.warning(e1);
                                ASWindow.getWindow().tokenExpired();
                            }
                        }
                    });
                }
            }
        } else if ( e.getSource()== rb_select_master_title ) {
            // The spinner shows at once, and the load runs on a new thread so the event dispatch
            // thread is not held while titles are fetched.
            l_loading_master_titles.setVisible(true);
            new Thread() {
                public void run() {
                    conditionalSyncMasterTitlesAsync();
                }
            }.start();
        } else if ( e.getSource()== b_delete ) {
            // Deletion goes through the shared static helper. Only on success is the edit panel
            // marked updated, the dialog closed and the vault panel told about the deleted title.
            if ( delete(ASWindow.getWindow(), title)) {
                ASTitleEditPanel.setUpdated(true);
                this.setVisible(false);
                dispose();
                ASWindow.getWorkView().getVaultPanel().titleDeleted(title);
            }
        } else if ( e.getSource()== cb_populate_template ) {
            // Stored immediately, so the next dialog starts with the same choice even if this one
            // is cancelled.
            ASCommon.getUser().setSetting("title-create-populate", cb_populate_template.isSelected());
        } else if ( e.getSource() == b_cancel ) {
            this.setVisible(false);
            dispose();
            // Returns before the refresh because the dialog is already disposed.
            return;
        }
     
        // Clicks on the local and IMDb radios have no branch above, so this refresh is what turns
        // their inputs on and off.
        updateModifyTitleDialog();
        } catch ( Exception ex ) {
            ASCommon.warning(ex);
        }
    }

    /**
     * Asks for confirmation and deletes through ASTitle.delete. Returns true only when the user
     * picked the first option and deletion succeeded. Failures are reported to the user and return
     * false, and an expired token also notifies the main window.
     */
    public static boolean delete(Window parent, ASTitle title) {
        if ( 0 == ASOptionPane.showConfirmDialog(parent, "Really DELETE title '"+title.name+"'?\n\nThis cannot be undone, if there is logged media they will have to be removed first. File(s) on disk will be left untouched, central master title will also be untouched in ixtaro.", "Delete title") ){
            try {
                title.delete();
                ASWindow.getNotificationPanel().showNotification(ASLogRecord.INFO, "Title '"+title.name+"' were successfully deleted!");
                return true;
            } catch ( IxtaroException e ){
                ASOptionPane.showMessageDialog(ASWindow.getWindow(), "Title '"+title.name+"' could not be deleted: "+e.toString(), "Delete title", JOptionPane.ERROR_MESSAGE);
                return false;
            } catch (IxtaroTokenExpiredException e) {
                ASCommon.warning(e);
                ASWindow.getWindow().tokenExpired();
                return false;
            }
        }
        return false;
    }
    

    /**
     * Name for the window title, taken in order from the OMDB data, the master title, then the
     * edit panel. It is empty before any of them exists.
     */
    private String getTitleName(){
        if ( title_data!=null ) {
            return ASUtil.jsonGetString(title_data, "name");
        } else if ( master_title!=null ) {
            return master_title.name;
        } else if ( p_edit!=null ) {
            return p_edit.getTitleName();
        }
        return "";
    }
    
    /**
     * While creating, the name is appended after STEP_ID, e.g. "Create title  - 'Heat'", where the
     * two literals together leave two spaces before the dash. While editing, the stored name is
     * shown.
     */
    private String genTitle(){
        if ( !isEdit() ) {
            return "Create title "+ (STEP_ID<step ? " - '"+getTitleName()+"'" : "");
        } else {
            return "Edit title '"+title.name+"'";
        }
    } 

    @Override
    public void mouseClicked(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void widgetClicked(JComponent source, Object item, boolean ctrl, boolean shift, boolean double_clicked) {}

    /**
     * Any list selection switches the identification option to master title. The type combo is
     * then aligned with the first selected title, and setTitleType fires itemStateChanged, which
     * stores the type and refreshes. An empty selection only switches the radio.
     */
    @Override
    public void widgetsSelected(JComponent source, ArrayList<Object> items) {
        if ( !rb_select_master_title.isSelected() ) {
            rb_select_master_title.setSelected(true);
        }
        if ( items.size()==0 ) {
            return;
        }
        ASTitle title = (ASTitle)items.get(0);
        if ( getTitleType()!=title.type ) {
            setTitleType(title.type);
        }
    }
    

    /**
     * Recomputes every visible part of the dialog from the step, the mode, dir and the radio
     * choices. It runs after setStep and after most events, so state set on these controls
     * elsewhere is overwritten on the next call.
     */
    public void updateModifyTitleDialog(){
        ASCommon.debug("updateModifyTitleDialog()");
        String imdb = tf_imdb.getText().trim();
        if ( imdb.length()==0 ) {
            imdb = null;
        }
        
        p_banner.setVisible(step != STEP_ID);
        p_type.setVisible(false);
        p_imdb.setVisible(false);
        p_path.setVisible(false);
        p_code.setVisible(false);
        p_tag.setVisible(false);
        String path = null;
        String tag = null;
        String code = null;
        // Header values come from the edited title, or during creation from dir. The code is the
        // last path segment, and the tag is that segment with every character outside A-Z, a-z and
        // 0-9 removed: "/store/Big_Film-2020" gives code "Big_Film-2020" and tag "BigFilm2020".
        if ( title != null ) {
            path = title.getPathHR(false);
            code = title.code;
            tag = title.tag;
        } else if ( dir!=null ) {
            path = dir.toStringPath();
            
            code = dir.path;
            if ( -1 < code.indexOf('/') ) {
                code = code.substring(code.lastIndexOf('/')+1);
            }
            
            tag = code.replaceAll("[^A-Za-z0-9]", "");
                
        }
    
        // Empty values leave the previous field text in place and keep their rows hidden.
        if ( path!=null && path.length()>0 ) {
            l_path.setText(path);
        }
        if ( code!=null && code.length()>0 ) {
            tf_code.setText(code);
            p_code.setVisible(true);
        } 
        if ( tag!=null && tag.length()>0 ) {
            tf_tag.setText(tag);
            p_tag.setVisible(true);
        }
        tf_tag.setEnabled(!isEdit());
        
        
        
        if ( step != STEP_ID ) {
            p_type.setVisible(true);
            if ( !isLocal() ) {
                p_imdb.setVisible(true);
            }
        }
        // This later assignment overrides the one above, so the tag is editable only in STEP_EDIT
        // of a new title.
        tf_tag.setEnabled(step==STEP_EDIT && !isEdit());

        
        // The header row is hidden when none of the path, code, tag or IMDb rows is shown.
        p_header.setVisible(p_path.isVisible() || p_code.isVisible() || p_tag.isVisible() || p_imdb.isVisible());
        int selected_type = getTitleType();
        // Only types up to TYPE_ANTHOLOGY_SERIES, plus TYPE_DOCUMENTARY, can be linked to IMDb.
        // For any other type the local option is forced, and the IMDb and master-title radios are
        // hidden.
        boolean imdb_supported = selected_type <= ASTitle.TYPE_ANTHOLOGY_SERIES || selected_type == ASTitle.TYPE_DOCUMENTARY;
        
        if ( !imdb_supported && !rb_local_title.isSelected() ) {
            rb_local_title.setSelected(true);
        }
        // The type is locked while the master option is selected, because widgetsSelected sets it
        // from the chosen master title.
        cb_type.setEnabled(!rb_select_master_title.isSelected());
        
        p_id.setVisible(step == STEP_ID);
        p_imdb_input.setVisible(rb_enter_id.isSelected() && imdb_supported);
        l_imbdb_info.setVisible(rb_enter_id.isSelected() && imdb_supported);
        p_name_input.setVisible(rb_local_title.isSelected());
        rb_enter_id.setVisible(imdb_supported);
        tf_name.setEnabled(rb_local_title.isSelected());
        tf_imdb.setEnabled(rb_enter_id.isSelected());
        rb_select_master_title.setVisible(imdb_supported);
        p_master_titles.setVisible(rb_select_master_title.isSelected());
        
        p_browse.setVisible(step == STEP_BROWSE);
        sp_content.setVisible(step != STEP_BROWSE);
        l_content_filler.setVisible(step == STEP_BROWSE);
        
        if ( !isEdit() || step != STEP_EDIT ) {
            b_cancel.setText("Cancel");
        } else {
            b_cancel.setText("Done");
        }
        // Before STEP_EDIT, Next reads "Next >" in the action color; at STEP_EDIT it reads "Create
        // title" in the success color. In edit mode Next is hidden and Cancel reads "Done".
        b_next.setText(step < STEP_EDIT ? "Next >" : "Create title");
        b_next.setBackground(step < STEP_EDIT ? ASGUI.COLOR_ACTION : ASGUI.COLOR_SUCCESS);
        
        b_next.setVisible(!isEdit());
        
        // p_delete stays null until createEditPanel has run.
        if ( p_delete!=null ) {
            p_delete.setVisible(isEdit());
        }
        
        this.setTitle(genTitle());
    }
    
    /**
     * Returns the title created by the most recent dialog, or null if that dialog was cancelled or
     * creation failed. The value is static, so all instances share it.
     */
    public static ASTitle getResult(){
        return _result;
    }
    
}
