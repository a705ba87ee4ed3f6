package com.ixtaro.gui.common;

/**
 * To be implemented by components for which to notify on resize events.
 */
public interface ASTabbedPaneComponent {

	/**
	 * Called from ASTabbedPane.componentResized for a view inside a tab's JScrollPane.
	 */
	void onResize();

}
