/*
 * Defines a data flavor whose representation class is ASPanel, with one shared instance so
 * drag-and-drop code can compare flavors against a single object.
 */
package com.ixtaro.gui.common;

import java.awt.datatransfer.DataFlavor;

public class ASDNDPanelDataFlavor extends DataFlavor {
	public static final ASDNDPanelDataFlavor SHARED_INSTANCE = new ASDNDPanelDataFlavor();

	public ASDNDPanelDataFlavor() {
		super(ASPanel.class, "IxtaroPanelDataFlavour");
	}
}
