/*
 * Starts a Swing drag-and-drop move of one ASPanel. When a drag gesture is recognized, the handler
 * wraps its stored panel in an ASDNDPanelTransferable and starts the drag with a move cursor. It
 * registers itself as the drag-source listener for that drag, but its listener callbacks take no
 * action.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;

import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.io.Serializable;

/** Drag gesture handler */
public class ASDNDDragGestureHandler implements DragGestureListener,
		DragSourceListener, Serializable {

	private static final long serialVersionUID = 6299713428336910096L;

	/**
	 * The panel carried by every drag this handler starts, fixed at construction.
	 */
	private ASPanel child;

	public ASDNDDragGestureHandler(ASPanel child) {
		this.child = child;
	}

	public ASPanel getPanel() {
		return child;
	}

	/** Drag gesture recognized. Start the drag. */
	public void dragGestureRecognized(DragGestureEvent dge) {
		ASCommon.debug("--------------------------------------------------------------------------");
		ASCommon.debug("dragGestureRecognized(" + dge + ")");
		ASCommon.debug("--------------------------------------------------------------------------");
		// A new transferable is built for each gesture, always around the same panel.
		Transferable transferable = new ASDNDPanelTransferable(getPanel());

		// as the name suggests, starts the dragging
		DragSource ds = dge.getDragSource();
		// Passing this as the DragSourceListener routes the drag's enter/over/exit/drop events to
		// the methods below.
		ds.startDrag(dge, Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR),
				transferable, this);
	}

	public void dragEnter(DragSourceDragEvent dsde) {
	}

	public void dragOver(DragSourceDragEvent dsde) {
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}

	public void dragExit(DragSourceEvent dse) {
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		dsde.getDropSuccess();
	}
}
