/*
 * Shows media items as list rows. It supplies the column headers and widths, builds one
 * ASMediaListRowWidget per item and uses each media's id as the row identifier. Callers read rows
 * or the current selection back either as ASMedia objects or as ASFile descriptors built from each
 * media's title. With PROP_GROUP_BY_CONTENT_CATEGORY, rows are grouped under labels made from
 * their "content" and "cat" tags. sortGroups then puts labels containing "master" first and the
 * unlabelled group last.
 */
package com.ixtaro.gui.list.media;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.common.widget.ASListRowWidget;
import com.ixtaro.gui.common.widget.ASListWidget;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;

public class ASMediaListWidget extends ASListWidget {

	private static final long serialVersionUID = -2080235481552895483L;
	
	/**
	 * Column indices match the order of getColumnNames and getColumnWidths, so index 0 is the
	 * blank-headed column of width 96 and COL_SIZE is "size" at width 70.
	 */
	public static final int COL_PROXY = 0;
	public static final int COL_NAME = 1;
	public static final int COL_DURATION = 2;
	public static final int COL_SIZE = 3;
	
	/**
	 * The only group_by value groupBy handles; any other value yields an empty map.
	 */
	public static final int PROP_GROUP_BY_CONTENT_CATEGORY = 1;

	
	public static final String PROP_SHOW_TITLE = "show-title";
	
	public ASMediaListWidget(Window window) {
		super(window);
		setProperty(PROP_BORDER_STYLE, PROP_BORDER_STYLE_RAISED);
		setProperty(PROP_WIDGET_HEIGHT, 56);
	}
	
		
	/**
	 * Casts every row's item to ASMedia, in the order getWidgets returns them.
	 */
	public ArrayList<ASMedia>getMedias(){
		ArrayList<ASMedia>result = new ArrayList<ASMedia>();
		for(ASListRowWidget w : this.getWidgets()){
			result.add((ASMedia)w.getItem());
		}
		return result;
	}
	

	
	protected String getIdent(Object data) {
		
		return ((ASMedia)data).id;
	}

	
	@Override
	protected ArrayList<JComponent> getToolbarComponents() {
		return null;
	}

	
	@Override
	protected boolean hasIcon() {
		return false;
	}

	@Override
	protected ArrayList<String> getColumnNames() {
		ArrayList<String>result = new ArrayList<String>();
		result.add("");
		result.add("name");
		result.add("duration");
		result.add("size");
		return result;
	}

	@Override
	protected ArrayList<Integer> getColumnWidths() {
		ArrayList<Integer>result = new ArrayList<Integer>();
		result.add(96);
		result.add(Integer.MAX_VALUE);
		result.add(80);
		result.add(70);
		return result;
	}


	@Override
	public boolean columnVisibleChild(int col) {
		return true;
	}


	@Override
	protected boolean sortable() {
		return true;
	}


	@Override
	protected ASListRowWidget instantiateWidget(Object data) {
		ASMedia media = (ASMedia)data;
		return new ASMediaListRowWidget(media, this);
	}

	
	public ArrayList<ASMedia> getMediaSelection(){
		return getMediaSelection(null);
	}
	
	/**
	 * A non-null default_media is appended only if no selected entry is the same object; the check
	 * uses reference identity, not equals. For example, selection [a, b] with default c gives [a,
	 * b, c], while default a gives [a, b].
	 */
	public ArrayList<ASMedia> getMediaSelection(ASMedia default_media){
		ArrayList<Object> selected_objects = getSelection();
		ArrayList<ASMedia>result = new ArrayList<ASMedia>();
		for(Object o : selected_objects){
			result.add((ASMedia)o);
		}
		if(default_media!=null){
			boolean found = false;
			for(ASMedia media : result){
				if(media==default_media){
					found = true;
					break;
				}
			}
			if(!found){
				result.add(default_media);
			}
		}
		return result;
	}
	
	public ArrayList<ASFile> getFileSelection(){
		return getFileSelection(null);
	}
	
	/**
	 * Each file path is the title path, a slash, then media_path, so title path "x" and media_path
	 * "y.mkv" give "x/y.mkv"; volume, filetype, size and created come from the title and media.
	 */
	public ArrayList<ASFile> getFileSelection(ASMedia default_media){
		ArrayList<Object> selected_objects = getSelection();
		ArrayList<ASFile>result = new ArrayList<ASFile>();
		for(Object o : selected_objects){
			ASMedia media = (ASMedia)o;
			ASTitle title = media.getTitle();
			ASFile file = new ASFile(
					1, 2,
					ASCommon.getWorkspaceCode(),
					null, title.volume,
					null, null,
					title.path+"/"+media.media_path, 
					null, false, false, media.filetype,media.size);
			file.created = media.created;
			result.add(file);
		}
		// Unlike getMediaSelection, the default is used only when nothing is selected, and then it
		// is the only entry.
		if(result.size()==0 && default_media!=null){
			ASTitle title = default_media.getTitle();
			ASFile file = new ASFile(
					1, 2,
					ASCommon.getWorkspaceCode(),
					null, title.volume,
					null, null,
					title.path+"/"+default_media.media_path, 
					null, false, false, default_media.filetype,default_media.size);
			file.created = default_media.created;
			result.add(file);
		}
		return result;
	}


	/**
	 * Copies the medias into a list of Object before handing them to addAll.
	 */
	public void addMedias(ArrayList<ASMedia> medias) {
		ArrayList<Object>items = new ArrayList<Object>();
		for(ASMedia item : medias){
			items.add(item);
		}
		this.addAll(items);
	}

	
	@Override
	protected int getDefaultSortColumn() {
		return COL_NAME;
	}


	@Override
	protected boolean getDefaultSortDescending() {
		return false;
	}


	@Override
	protected HashMap<String, ArrayList<ASListRowWidget>> groupBy(ArrayList<ASListRowWidget> widgets, int group_by) {
		HashMap<String, ArrayList<ASListRowWidget>>result = new HashMap<String, ArrayList<ASListRowWidget>>();
		/*
		 * Group by content + category tag.
		 */
		if(group_by==PROP_GROUP_BY_CONTENT_CATEGORY){
			ASTag tag_content = ASTag.get("content");
			ASTag tag_category = ASTag.get("cat");
			HashMap<String,String>labels = new HashMap<String, String>();
			ArrayList<ASListRowWidget> uncategorized = null;
			for(ASListRowWidget widget : widgets){
				ASMedia media = (ASMedia)widget.getItem();
				
				/*
				 * Find grouping.
				 */
				String content = (String)media.getTagValue("content","");
				String category = (String)media.getTagValue("cat","");
				String raw_label = "";
				if(content.length()>0) raw_label+=content;
				// The "-" joins the two values only when content is present, so a category alone
				// becomes the raw key unchanged; content "a" with category "b" gives raw key
				// "a-b".
				if(category.length()>0) raw_label+=(raw_label.length()>0?"-":"")+category;
				String label = null;
				if(raw_label.length()>0){
					// Labels are cached per raw key, so tag-value lookups run once for each
					// distinct content and category combination.
					label = labels.get(raw_label);
					if(label==null){
						label = "";
						if(content.length()>0) label+=tag_content.getValue(content).label;
						// The display label joins the two tag-value labels with " > ", or uses
						// either one alone when only one is present.
						if(category.length()>0) label+=(label.length()>0?" > ":"")+tag_category.getValue(category).label;
						labels.put(raw_label, label);
					}
				}
				if(label==null){
					if(uncategorized==null){
						uncategorized = new ArrayList<ASListRowWidget>();
					}
					uncategorized.add(widget);
				} else {
					if(!result.containsKey(label)) result.put(label, new ArrayList<ASListRowWidget>());
					result.get(label).add(widget);
				}
			}
			// Rows with neither tag share the "" key, which is added only when at least one such
			// row exists.
			if(uncategorized!=null){
				result.put("", uncategorized);
			}
		}
		return result;
	}


	@Override
	protected ArrayList<String> sortGroups(Set<String> keys) {
		ArrayList<String>result = new ArrayList<String>();
		boolean has_empty = false;
		for(Object key : keys){
			String group = (String)key;
			if(group.length()==0){
				has_empty = true;
			} else result.add(group);
		}
		Collections.sort(result, new Comparator<String>(){
			public int compare(String g1,
					String g2) {
				// A group whose lowercased name contains "master" sorts before one that does not.
				// Otherwise the case-sensitive String.compareTo decides, so ["b", "Master a", "a"]
				// sorts to ["Master a", "a", "b"].
				if(-1<g1.toLowerCase().indexOf("master") && g2.toLowerCase().indexOf("master")==-1){
					return -1;
				}
				if(g1.toLowerCase().indexOf("master")==-1 && -1<g2.toLowerCase().indexOf("master")){
					return 1;
				}
				return g1.compareTo(g2);
			}
		});
		if(has_empty) result.add("");
		return result;
	}

}
