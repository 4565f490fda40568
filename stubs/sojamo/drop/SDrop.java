/*
 * Stand-in for the sojamo.drop drag-and-drop library, which no registry serves: it registers
 * an AWT drop target on the sketch and hands every dropped file, in the order dropped, to the
 * sketch's public dropEvent(DropEvent).
 */
package sojamo.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import processing.core.PApplet;

public class SDrop extends DropTargetAdapter {

	private final PApplet parent;
	private Method dropEventMethod;

	public SDrop(PApplet parent) {
		this.parent = parent;
		try {
			dropEventMethod = parent.getClass().getMethod("dropEvent", DropEvent.class);
		} catch (NoSuchMethodException e) {
			System.err.println("SDrop: the sketch has no public dropEvent(DropEvent) method.");
		}
		new DropTarget(parent, DnDConstants.ACTION_COPY, this, true);
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		if (dropEventMethod == null || !event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrop();
			return;
		}
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			for (Object file : files) {
				dropEventMethod.invoke(parent, new DropEvent((File) file));
			}
			event.dropComplete(true);
		} catch (Exception e) {
			e.printStackTrace();
			event.dropComplete(false);
		}
	}
}
