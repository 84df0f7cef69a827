// Stand-in for the outside editor toolkit (com.veryant.commons.editor): asks where a folder should be picked from.
package com.veryant.commons.editor.dialogs;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether the folder is to be chosen inside the project or in the file system.
 * {@link #getReturnValue()} is 1 for a project folder, 2 for a file-system folder, 0 when
 * cancelled.
 */
public class FolderSelectionTypeDialog extends MessageDialog {

	/** {@link #getReturnValue()} for a folder of the project. */
	public static final int PROJECT_FOLDER = 1;
	/** {@link #getReturnValue()} for a folder of the file system. */
	public static final int FILE_SYSTEM_FOLDER = 2;

	public FolderSelectionTypeDialog(Shell parent, String title, IProject project) {
		super(parent, title, null,
				"Choose the folder from:",
				QUESTION, 0,
				project != null ? "Project '" + project.getName() + "'" : "Project", "File system", "Cancel");
	}

	/** 1 = project folder, 2 = file-system folder, 0 = cancelled. */
	public int getReturnValue() {
		int code = getReturnCode();
		return code == 0 ? PROJECT_FOLDER : code == 1 ? FILE_SYSTEM_FOLDER : 0;
	}
}
