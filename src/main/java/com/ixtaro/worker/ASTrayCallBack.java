package com.ixtaro.worker;

/** What the worker calls on the tray icon when its users, clients or metrics change. */
public interface ASTrayCallBack {

	public void buildMenu();

}
