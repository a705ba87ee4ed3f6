package com.ixtaro.gui.common;

/**
 * Window button callbacks fire when the mouse is released over a button.
 */
public interface ASTabListener {
	
	void onMinimize();
	void onRestore();
	void onMaximize();
	void onClose();
	
	/** Callback for when tab has been closed by user, must be removed manually from GUI. */
	void onTabClosed(ASTabbedPane tp, int idx);
	
}
