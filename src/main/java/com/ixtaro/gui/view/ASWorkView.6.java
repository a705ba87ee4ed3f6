package com.ixtaro.gui.view;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASFile;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.ASWindow;
import com.ixtaro.gui.common.ASComboBox;
import com.ixtaro.gui.common.ASLabel;
import com.ixtaro.gui.common.ASList;
import com.ixtaro.gui.common.ASPanel;
import com.ixtaro.gui.common.ASTextField;
import com.ixtaro.gui.common.browser.file.ASFileBrowserInterface;
import com.ixtaro.gui.job.edit.ASJobEditPanel;
import com.ixtaro.gui.view.common.ASView;
import java.awt.GridBagConstraints;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionListener;

import org.json.simple.JSONObject;

public class ASWorkView extends ASView implements ItemListener, 
ASFileBrowserInterface, ListSelectionListener{
	
	ASList<ASFile> l_compute_files;
	public static ArrayList<JSONObject> _compute_engines = null;
    public static JSONObject _selected_compute_engine = null;
	ASComboBox<String> cb_compute_engines;
	ASLabel l_parsing_compute_input;
	JCheckBox cb_parse_input;
	ASPanel p_compute_custom_parameters;
	ASTextField tf_level;
	ASTextField tf_sequence;
	ASTextField tf_preset;
	ASComboBox<String> cb_compute_input_conversion;
	JTextField tf_compute_range;
	ASJobEditPanel jep;
	
    private boolean onComputeFileImported() {
        if(_compute_engines==null) {
            if(!reloadComputeEngines()) return false;
        }
        ArrayList<JSONObject> filtered_compute_engines = _compute_engines;
        String filename = null;
        ASFile tp = (ASFile)l_compute_files.getModel().getElementAt(0);
        if(tp.locality == 1) {
            filename = new File(tp.path_abs).getName();
        }else{
            filename = tp.path;
            int idx = filename.indexOf("/");
            if(idx>0){
                filename = filename.substring(idx+1);
            }
        }
        int idx_dot = filename.lastIndexOf(".");
        if(idx_dot>0) {
            String extension = filename.substring(idx_dot).toLowerCase();
            filtered_compute_engines = new ArrayList<JSONObject>();
            for(int idx=0;idx<_compute_engines.size();idx++) {
                JSONObject engine_data = _compute_engines.get(idx);
                JSONObject config = ASUtil.jsonGetJSON(engine_data, "config");
                if(config!=null) {
                    JSONObject settings = ASUtil.jsonGetJSON(config, "settings");
                    if(settings!=null&&settings.containsKey("filename_extensions")) {
                        String[] filename_extensions = ASUtil.jsonGetString(settings, "filename_extensions").split(",");
                        for(String item : filename_extensions) {
                            if(item.equalsIgnoreCase(extension)) {
                                filtered_compute_engines.add(engine_data);
                            }
                        }
                    }
                }
            }
        }
        if(filtered_compute_engines.size()==0) {
            filtered_compute_engines = _compute_engines;
        }
        @SuppressWarnings("unused")
        String[] listData = new String[1+filtered_compute_engines.size()];
        Collections.sort(filtered_compute_engines, new Comparator<JSONObject>() {
            public int compare(JSONObject o1, JSONObject o2) {
                return ASUtil.jsonGetString(o1, "code").compareTo(ASUtil.jsonGetString(o2, "code")); 
            }  
        });
        
        cb_compute_engines.removeItemListener(this);
        cb_compute_engines.removeAllItems();
        _selected_compute_engine = null;
        cb_compute_engines.addItem(null);
        for(JSONObject engine : filtered_compute_engines) {
            cb_compute_engines.addItem(engine);
        }
        cb_compute_engines.addItemListener(this);
        cb_parse_input.setSelected(supportsInputParsing());
        cb_compute_engines.setSelectedIndex(filtered_compute_engines.size() > 1 ? 0 : 1);
        return true;
    }
	
    /**
     * Returns files data objects as entered by user or 
     * parsed. Files (virtual) on shares or local files.
     * 
     * @see getComputeInputFile
     */
    private ArrayList<ASFile> getComputeInputFiles(){
        ArrayList<ASFile> result = new ArrayList<ASFile>();
        if(_selected_compute_engine==null) return result;
        for(int idx=0;idx<l_compute_files.getModel().getSize();idx++) {
            result.add((ASFile)l_compute_files.getModel().getElementAt(idx));
        }
        return result;
    }

    /**
	 * @see getComputeInputFiles
	 */
	private ASFile getComputeInputFile(){
	    if(_selected_compute_engine == null) return null;
	    if(l_compute_files.getModel().getSize()==0) return null;
		return (ASFile)l_compute_files.getModel().getElementAt(0);
	}
	
	public String getEngineName() {
	    return ASUtil.jsonGetString(_selected_compute_engine, "code");
	}
	
	public JSONObject getEngineSettings() {
        JSONObject config = ASUtil.jsonGetJSON(_selected_compute_engine, "config");
        if(config != null) {
            JSONObject settings = ASUtil.jsonGetJSON(config, "settings");
            if(settings != null) {
                return settings;
            }
        }
        return new JSONObject();
    }
	
	public int getEngineSetting(String name, int default_value) {
	    JSONObject settings = getEngineSettings();
	    if(settings.containsKey(name)) return ASUtil.jsonGetInt(settings, name);
	    return default_value;
	}
	
	public String getEngineSetting(String name, String default_value) {
        JSONObject settings = getEngineSettings();
        if(settings.containsKey(name)) return ASUtil.jsonGetString(settings, name);
        return default_value;
    }
	
	public boolean getEngineSetting(String name, boolean default_value) {
        JSONObject settings = getEngineSettings();
        if(settings.containsKey(name)) return ASUtil.jsonGetBool(settings, name);
        return default_value;
    }
	
	public JSONObject getEngineSetting(String name, JSONObject default_value) {
        JSONObject settings = getEngineSettings();
        if(settings.containsKey(name)) return ASUtil.jsonGetJSON(settings, name);
        return default_value;
    }
	
	public boolean supportsInputParsing() {
	    if(getEngineSetting("binary", false)) return false;
	    if(this.isBinaryFormat()) return false;
	    return true;
	}
	
	public boolean supportsItems() {
        return getEngineSetting("items", true);
    }
	
	public boolean supportsMultipleInputs() {
        return getEngineSetting("multiple_inputs", false);
    }
	
	public boolean isBinaryFormat() {
	    if(getEngineSetting("binary", false)) return true;
	    String s = getEngineSetting("binary_filename_extensions", "").trim();
	    if(s.length()>0) {
	        String[] binary_extensions = s.split(",");
	        String path_effective = getComputeInputFile().path_abs!=null ? getComputeInputFile().path_abs : getComputeInputFile().path;
	        for(String binary_extension :binary_extensions) {
	            if(path_effective.toLowerCase().endsWith(binary_extension.toLowerCase())) {
	               return true; 
	            }
	        }
	    }
	    return false;
	}
	
	/**
     * Returns the profiles of the engine settings, each with its name added.
     */
    protected ArrayList<JSONObject> getComputeProfiles() {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        
        JSONObject profiles = getEngineSetting("profiles", (JSONObject)null);
        if(profiles!=null) {
            Iterator <String> it = profiles.keySet().iterator();
            while (it.hasNext()) {
                String name = (String)it.next();
                JSONObject profile_raw = (JSONObject)profiles.get(name);
                JSONObject profile = new JSONObject();
                profile.put("name", name);
                Iterator <String> pit = profile_raw.keySet().iterator();
                while (pit.hasNext()) {
                    String key = (String)pit.next();
                    profile.put(key, profile_raw.get(key));
                }
                result.add(profile);
            }
        }
        return result;
    }
    
    private void appendDeps(ArrayList<String> p_deps){
        ASCommon.debug("appendDeps("+p_deps.size()+")");
        String s = jep.ta_compute_deps.getText();
        if(p_deps!=null){
            for (String p_dep : p_deps) {
                s += p_dep+"\n";
            }
        }
        jep.ta_compute_deps.setText(s);
    }
    
    private void buildCustomParameters() {

        p_compute_custom_parameters.removeAll();
        GridBagConstraints c = ASGUI.createDefaultGridbagconstraints();
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 100;
        if(-1<getEngineName().toLowerCase().indexOf("unreal-mrq-render")) {
            p_compute_custom_parameters.add(ASGUI.createFormPanel("Map/level/scene:", tf_level = new ASTextField("/Game/MyLevel")), c);
            p_compute_custom_parameters.add(ASGUI.createFormPanel("Level Sequence:", tf_sequence = new ASTextField("/Game/NewLevelSequence")), c);
            p_compute_custom_parameters.add(ASGUI.createFormPanel("Render Preset Asset:", tf_preset = new ASTextField("/Game/MyRenderPreset")), c);
            p_compute_custom_parameters.setVisible(true);
        }else{
            p_compute_custom_parameters.setVisible(false);
        }

    }
	
	public void parseInput(){
	    ASCommon.debug("parseInput()");
		if((getComputeInputFile() == null)||(getComputeInputFile().path_abs==null)||(getComputeInputFile().path_abs.length()==0)){
			ASCommon.warning("No input yet to parse!");
			return;
		}

		if(!cb_parse_input.isSelected()){
			ASCommon.info("Parsing DISABLED!");
			return;
		}
		
		if(isBinaryFormat()){
		    ASCommon.warning("'"+getComputeInputFile().path_abs+"' is a binary format, not parsing!");
		    return;
		}
		final File f = new File(getComputeInputFile().path_abs);
		
		jep.ta_compute_deps.setText("");
		
		// Configure conversion parameter
		String input_conversion = "auto";
		if(jep.compute_parameters!=null){
		    input_conversion = ASUtil.jsonGetString(jep.compute_parameters, "input_conversion");
		}else if(ASCommon.standardRole()) {
			input_conversion = "always";
		}
		if((input_conversion!=null)&&input_conversion.equalsIgnoreCase("always")){
			cb_compute_input_conversion.setSelectedIndex(1);
		}else if((input_conversion!=null)&&input_conversion.equalsIgnoreCase("platform")){
			cb_compute_input_conversion.setSelectedIndex(2);
		}else if((input_conversion!=null)&&input_conversion.equalsIgnoreCase("never")){
			cb_compute_input_conversion.setSelectedIndex(3);
		}else{
			cb_compute_input_conversion.setSelectedIndex(0);
		}
		if(f.getName().toLowerCase().endsWith(".ma")){
			l_parsing_compute_input.setText("Parsing Maya ASCII scene for dependencies, please stand by...");
			l_parsing_compute_input.setVisible(true);
			l_parsing_compute_input.execute(new Runnable(){
			    public void run(){
			        appendDeps(parseMayaScene(f));
			        l_parsing_compute_input.setVisible(false);
			    }
			});
		}else if(f.getName().toLowerCase().endsWith(".ifd")){
			l_parsing_compute_input.setText("Parsing Houdini scenes for dependencies, please stand by...");
			l_parsing_compute_input.execute(new Runnable(){
                public void run(){
                    ArrayList<String> p_deps = new ArrayList<String>();
                    if(jep.compute_input_file_array.size()>0) {
                        File f_parent = f.getParentFile();
                        for(String element : jep.compute_input_file_array) {
                            parseMantraScene(p_deps, new File(f_parent.getAbsolutePath()+File.separator+element));
                        }
                    }else {
                        parseMantraScene(p_deps, f);
                        
                    }
                    appendDeps(p_deps);
                    l_parsing_compute_input.setVisible(false);
                }
            });
		}else if(f.getName().toLowerCase().endsWith(".nk")){
			l_parsing_compute_input.setText("Parsing Nuke script for dependencies, please stand by...");
			l_parsing_compute_input.execute(new Runnable(){
                public void run(){
                    appendDeps(parseNukeScript(f));
                    l_parsing_compute_input.setVisible(false);
                }
            });
		}else if(f.getName().toLowerCase().endsWith(".ass")) {
            l_parsing_compute_input.setText("Parsing Arnold scenes for dependencies, please stand by...");
            l_parsing_compute_input.execute(new Runnable(){
                public void run(){
                    ArrayList<String> p_deps = new ArrayList<String>();
                    if(jep.compute_input_file_array.size()>0) {
                        File f_parent = f.getParentFile();
                        for(String element : jep.compute_input_file_array) {
                            parseArnoldScene(p_deps, new File(f_parent.getAbsolutePath()+File.separator+element));
                        }
                    }else {
                        parseArnoldScene(p_deps, f);
                        
                    }
                    appendDeps(p_deps);
                    l_parsing_compute_input.setVisible(false);
                }
            }); 
        }else if(f.getName().toLowerCase().endsWith(".exe")) {
            // Executables represent the whole directory where they exist
            ArrayList<String> p_deps = new ArrayList<String>();
            p_deps.add(f.getParent());
            appendDeps(p_deps);
        }else{
			ASCommon.warning("Cannot parse deps from '"+f.getName()+"' - file format not learnt yet.");
		}
		if((-1<getEngineName().toLowerCase().indexOf("maya"))||(-1<getEngineName().toLowerCase().indexOf("dummy"))){
			int scenes_idx = f.getAbsolutePath().replace("\\","/").indexOf("maya/scenes");
			if(-1<scenes_idx){
				String path_project = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf("scenes")-1);
				jep.compute_parameters.put("project", ASUtil.normalizePath(path_project));
				jep.computeParametersUpdated();
				File f_workspace_mel = new File(ASUtil.normalizePath(path_project)+File.separator+"workspace.mel");
				if(f_workspace_mel.exists()){
					ASCommon.info("Parsing "+f_workspace_mel.getAbsolutePath());
					try {
				        BufferedReader br = new BufferedReader(new FileReader(f_workspace_mel.getAbsolutePath()));
				        try {
				            String line = br.readLine();
				            while (line != null) {
				            	if(line.indexOf("\"images\"")!=-1){
				            		String[] parts = line.split("\"");
				            		String path_output = parts[parts.length-2];
				            		if (!(path_output.startsWith("/")||path_output.startsWith("\\")||((2<path_output.length())&&(path_output.charAt(1)==':'))))
				            			path_output = path_project+File.separator+path_output;
				            		String dirname = f.getName();
				            		if(-1<dirname.indexOf(".")){
				            			dirname = dirname.substring(0,dirname.lastIndexOf("."));
				            		}
				            		File f_output = new File(ASUtil.normalizePath(path_output+File.separator+dirname));
				            		jep.tf_compute_output.setText(f_output.getCanonicalPath());
				            		ASCommon.info("Determined image output path: " + f_output.getCanonicalPath());
				            		break;
				            	}
				                line = br.readLine();
				            }
				        } finally {
				            br.close();
				        }
				    } catch (Exception e) {
				    	ASCommon.warning(e);
				    }
				}else{
					ASCommon.info("Cannot determine image output path, "+f_workspace_mel.getAbsolutePath()+" does not exist!");
				}	
			}
		}else if(-1<getEngineName().toLowerCase().indexOf("studiomax")){
			String path_project = f.getParent();
			jep.compute_parameters.put("project", ASUtil.normalizePath(path_project));
			jep.computeParametersUpdated();
		}
	}
	
	
	
	public boolean setInput(File f_input){
	    
	    String suggested_input = f_input.getAbsolutePath();
	    jep.compute_input_file_array = new ArrayList<String>();
	    if((-1<getEngineName().toLowerCase().indexOf("mantra"))||
	            (-1<getEngineName().toLowerCase().indexOf("arnold"))&&(getEngineName().toLowerCase().indexOf("maya")==-1)) {
	        // Split the file name into prefix, frame number and suffix
	        boolean at_number = false;
	        boolean prev_at_number;
	        String s = f_input.getName();
	        String prefix="", suffix="";
	        int pos = s.length()-1;
	        int prefix_end=0, suffix_start=-1, padding=0;
	        while((pos>-1)){
	            char c = s.charAt(pos);
	            prev_at_number = at_number;
	            at_number = Character.isDigit(c);
	            if((!prev_at_number)&&(at_number)){
	                padding = 1;
	                if(pos<(s.length()-1)) {
	                   suffix = s.substring(pos+1);
	                   suffix_start = pos+1;
	                }
	            }else if((prev_at_number)&&(at_number)){
	                padding += 1;
	            }else if((prev_at_number)&&(!at_number)){
	                prefix = s.substring(0,pos+1);
	                prefix_end = pos;
	                break;
	            }
	            pos--;
	        }
	        ASCommon.debug("(setInput) prefix: '"+prefix+"', prefix_end: "+prefix_end+", padding: "+padding+", suffix_start: "+suffix_start+", suffix: "+suffix);
	        suggested_input = f_input.getParent()+File.separator+prefix+"%0"+padding+"d"+suffix;
            
            // Collect the numbered files of the sequence
            File f_parent = f_input.getParentFile();
            ArrayList<Integer> numbers = new ArrayList<Integer>();
            int number_value, prev;
            for (final File file : f_parent.listFiles()) {
                s = file.getName();
                if(s.startsWith(prefix)&&s.endsWith(suffix)) {
                    number_value = Integer.parseInt(s.substring(prefix_end+1,suffix_start));
                    if(!numbers.contains(number_value)) {
                        numbers.add(number_value);
                        jep.compute_input_file_array.add(s);
                    }
                }
            }
            ASCommon.debug("(setInput) Numbers: "+ASUtil.strArray(numbers, ","));
            Collections.sort(numbers);
            String suggested_range = "";
            int range_start = Integer.MIN_VALUE;
            int range_end = Integer.MIN_VALUE;
            prev = Integer.MIN_VALUE;
            for (Integer index : numbers) {
                number_value = (int)index;
                if(range_start==Integer.MIN_VALUE) {
                    range_end = number_value;
                    range_start = number_value;
                }else{
                    if(prev<number_value-1) {
                        suggested_range = suggested_range+(suggested_range.length()>0 ? " ":"")+range_start+"-"+range_end;
                        range_end = number_value;
                        range_start = number_value;
                    }else {
                        range_end = number_value;
                    }
                }
                prev = number_value;
            }
            if(range_start!=Integer.MIN_VALUE) {
                suggested_range = suggested_range+(suggested_range.length()>0 ? " ":"")+range_start+"-"+range_end;
            }
            if(suggested_range.length()>0) tf_compute_range.setText(suggested_range);
	    }
	    if(!suggested_input.equals(f_input.getAbsolutePath())) {
	        DefaultListModel<ASFile> lm = ((DefaultListModel<ASFile>)(l_compute_files.getModel()));
            ASFile tp = (ASFile)lm.get(0);
            lm.clear();
            tp.path_abs = suggested_input;
            lm.addElement(tp);
	    }
		
	    return true;
	}
	
	public void conditionalAddComputeDependency(ArrayList<String> deps, String p_dep, boolean use_parent){
		if(ASCommon.isDEBUG())ASCommon.debug("conditionalAddComputeDependency("+p_dep+","+use_parent+")");
		if((p_dep!=null)&&(0<p_dep.length())){
			// Make sure file is understood to be on a share
			p_dep = ASUtil.normalizePath(p_dep);
		    String p_parent = p_dep.substring(0, p_dep.lastIndexOf(File.separator));
		    if(use_parent){
		    	p_dep = p_parent;
		    }
		    ArrayList<String> deps_with_same_parent = new ArrayList<String>();
		    boolean found = false;
		    for(int idx=0;idx<deps.size();idx++){
		    	if(p_dep.toLowerCase().startsWith(deps.get(idx).toLowerCase())){
		    		found = true;
		    		break;
		    	}else{
		    		if(deps.get(idx).startsWith(p_parent)){
		    			deps_with_same_parent.add(deps.get(idx));
		    		}
		    	}
		    }
		    if(found==false){
		    	boolean at_valid_share = false;
		    	if(!ASCommon.standardRole()) {
    		    	for(int idx=0;idx<ASCommon.getWorkspace().getVolumeCount();idx++){
    		    	    if(ASCommon.getWorkspace().getVolumeAt(idx).getPrefix(p_dep)!=null){
    		    	        at_valid_share = true;
    		    	        break;
    		    	    }
    		    	}
		    	}
		    	
		    	if(!at_valid_share){
		    		ASFile tp = ASFile.identifyPath(p_dep, ASWindow.getWindow().getClient());
		    		if((tp.volume!=null)||(tp.share!=null)) at_valid_share = true;
		    	}
		    	if(at_valid_share){
		    	    if(20<deps_with_same_parent.size()){
                        ASCommon.info("More than 20 files with same parent ('"+p_parent+"'), using parent instead...");
                        for(int idx=0;idx<deps_with_same_parent.size();idx++){
                            deps.remove(deps_with_same_parent.get(idx));
                        }
                        deps.add(p_parent);
                    }else{
                        deps.add(p_dep);
                    }
		    	}else{
		    		if(ASCommon.isDEBUG())ASCommon.debug("    - not on a recognized share!");
		    	}
		    }
		}
	}
}
