/*
 * A set of boolean rights over an item: reading, writing, structure changes, sharing and
 * access-list edits. It can be built from two flags, from JSON or by copying another instance.
 * Sharing and access-list rights stay false unless JSON or a copy sets them.
 */
package com.ixtaro.common;

import org.json.simple.JSONObject;

public class ASPermissions {
	public boolean read;
	public boolean read_child;
	public boolean write;
	public boolean write_child;
	public boolean mkdir;
	public boolean rename;
	public boolean move;
	public boolean delete;
	public boolean share_create;
	public boolean share_edit;
	public boolean share_delete;
	public boolean acl_create;
	public boolean acl_edit;
	public boolean acl_delete;
	
	public ASPermissions(){
		this(false, false);
	}
	
	/**
	 * r sets both read flags and w sets write, write_child, mkdir, rename, move and delete, e.g.
	 * (true, false) gives read-only; sharing and access-list rights are always false here.
	 */
	public ASPermissions(boolean r, boolean w){
		this.read=this.read_child=r;
		this.write=this.write_child=this.mkdir=this.rename=this.move=this.delete=w;
		this.acl_delete=this.acl_edit=this.acl_create=false;
		this.share_delete=this.share_edit=this.share_create=false;
	}
	
	/**
	 * A null object leaves every flag at Java's default of false.
	 */
	public ASPermissions(JSONObject d){
		if (d != null) {
			this.read=ASUtil.jsonGetBool(d, "read");
			this.read_child=ASUtil.jsonGetBool(d, "read_child");
			this.write=ASUtil.jsonGetBool(d, "write");
			this.write_child=ASUtil.jsonGetBool(d, "write_child");
			this.mkdir=ASUtil.jsonGetBool(d, "mkdir");
			this.rename=ASUtil.jsonGetBool(d, "rename");
			this.move=ASUtil.jsonGetBool(d, "move");
			this.delete=ASUtil.jsonGetBool(d, "delete");
			this.share_create=ASUtil.jsonGetBool(d, "share_create");
			this.share_edit=ASUtil.jsonGetBool(d, "share_edit");
			this.share_delete=ASUtil.jsonGetBool(d, "share_delete");
			this.acl_create=ASUtil.jsonGetBool(d, "acl_create");
			this.acl_edit=ASUtil.jsonGetBool(d, "acl_edit");
			this.acl_delete=ASUtil.jsonGetBool(d, "acl_delete");
		}
	}
	
	/**
	 * A null source leaves every flag false, as the no-argument constructor does.
	 */
	public ASPermissions(ASPermissions perm){
		if (perm == null) {
			return;
		}
		this.read=perm.read;
		this.read_child=perm.read_child;
		this.write=perm.write;
		this.write_child=perm.write_child;
		this.mkdir=perm.mkdir;
		this.rename=perm.rename;
		this.move=perm.move;
		this.delete=perm.delete;
		this.share_create=perm.share_create;
		this.share_edit=perm.share_edit;
		this.share_delete=perm.share_delete;
		this.acl_create=perm.acl_create;
		this.acl_edit=perm.acl_edit;
		this.acl_delete=perm.acl_delete;
	}
	
	@Override	
	public String toString() {
		return super.toString() + ";" + "read:"+this.read+",read_child:"+this.read_child
				+ ",write:"+this.write+",write:"+this.write+",write_child:"+this.write_child
				+ ",mkdir:"+this.mkdir
				+ ",rename:"+this.rename+ ",move:"+this.move
				+ ",delete:"+this.delete
				+ ",share_create:"+this.share_create+ ",share_edit:"+this.share_edit+ ",share_delete:"+this.share_delete
				+ ",acl_create:"+this.acl_create+ ",acl_edit:"+this.acl_edit+ ",acl_delete:"+this.acl_delete
		;
	}
}
