package com.ixtaro.gui.common;

import java.util.ArrayList;

/**
 * Plain holder of browse options read directly by callers. A null shares list means every share is
 * browsed, not none.
 */
public class ASBrowseFilters {

	public boolean show_disabled_shares = false;
	public String share_code = null;		// Browse in share code context
	public ArrayList<String> shares = null;		// Browse any of these shares only, default all.
	
	/** When false, also folders/files in ACLs directory will be fetched. */
	public boolean adhere_write_jail = true;

	/** Allowed mount volume in root?  */
	public boolean share_type_volume = false;
	/** Allowed folders in root? */
	public boolean share_type_folder = false;
	/** Allowed collection in root? */
	public boolean share_type_collection = false;
	/** Allowed user shares in root? */
	public boolean share_type_home = false;


}
