// Replacement for the FileDrop library (net.iharder.dnd.FileDrop, public domain, not served by any registry), written
// from its callers: the component and all its children take files dropped from the desktop (java.awt.dnd, the file
// list flavor) and hand them to the listener, showing the drag border while files are dragged over it.
package net.iharder.dnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class FileDrop {

	public interface Listener {
		void filesDropped(File[] files);
	}

	private final Component component;
	private final Border drag_border;
	private Border normal_border;
	private boolean showing_drag_border;

	public FileDrop(final Component c, final Border drag_border, final Listener listener) {
		this.component = c;
		this.drag_border = drag_border;
		DropTargetAdapter drop_listener = new DropTargetAdapter() {

			@Override
			public void dragEnter(DropTargetDragEvent e) {
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					showDragBorder(true);
					e.acceptDrag(DnDConstants.ACTION_COPY);
				} else
					e.rejectDrag();
			}

			@Override
			public void dragOver(DropTargetDragEvent e) {
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					e.acceptDrag(DnDConstants.ACTION_COPY);
				else
					e.rejectDrag();
			}

			@Override
			public void dragExit(DropTargetEvent e) {
				showDragBorder(false);
			}

			@Override
			public void drop(DropTargetDropEvent e) {
				try {
					if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						e.rejectDrop();
						return;
					}
					e.acceptDrop(DnDConstants.ACTION_COPY);
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					listener.filesDropped(files.toArray(new File[0]));
					e.dropComplete(true);
				} catch (Exception ex) {
					System.err.println("FileDrop: could not take the dropped files: " + ex);
					e.dropComplete(false);
				} finally {
					showDragBorder(false);
				}
			}
		};
		makeDropTarget(c, drop_listener);
	}

	private static void makeDropTarget(Component c, DropTargetAdapter drop_listener) {
		new DropTarget(c, DnDConstants.ACTION_COPY, drop_listener, true);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				makeDropTarget(child, drop_listener);
		}
	}

	private void showDragBorder(boolean show) {
		if (!(this.component instanceof JComponent) || this.drag_border == null || show == this.showing_drag_border)
			return;
		JComponent jc = (JComponent) this.component;
		if (show) {
			this.normal_border = jc.getBorder();
			jc.setBorder(this.drag_border);
		} else
			jc.setBorder(this.normal_border);
		this.showing_drag_border = show;
	}
}
