/*
 * Stand-in for the sojamo.drop drag-and-drop library, which no registry serves: the event
 * for one dropped file, with only the members that Obscure calls.
 */
package sojamo.drop;

import java.io.File;

public class DropEvent {

	private static final String[] IMAGE_SUFFIXES = {".png", ".jpg", ".jpeg", ".gif", ".tga"};

	private final File file;

	public DropEvent(File file) {
		this.file = file;
	}

	public boolean isFile() {
		return file.isFile();
	}

	public String filePath() {
		return file.getAbsolutePath();
	}

	/** True for the image suffixes that Processing's loadImage reads, in any case. */
	public boolean isImage() {
		String name = file.getName().toLowerCase();
		for (String suffix : IMAGE_SUFFIXES) {
			if (name.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
}
