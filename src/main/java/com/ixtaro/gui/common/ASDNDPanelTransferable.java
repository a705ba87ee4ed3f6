package com.ixtaro.gui.common;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Transferable carrying a dragged panel */
public class ASDNDPanelTransferable implements Transferable {

	private ASPanel panel;

	public ASDNDPanelTransferable(ASPanel panel) {
		this.panel = panel;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { ASDNDPanelDataFlavor.SHARED_INSTANCE };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return ASDNDPanelDataFlavor.SHARED_INSTANCE.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return panel;
	}

}
