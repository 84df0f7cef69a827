// Stand-in for the outside editor toolkit (com.veryant.commons.editor): the COBOL editor contract.
package com.veryant.commons.editor;

import org.eclipse.core.resources.IProject;

import com.veryant.commons.editor.util.IsFragment;

/**
 * What the toolkit (templates, completion helpers) needs from a COBOL source editor. Every method
 * here is one the project's editor already has with this exact signature.
 */
public interface ICobolEditor {

	/** The innermost fragment at a 0-based line of the edited file, or null. */
	IsFragment getFragmentAtLine(int lineIndex);

	/** The innermost method fragment around the last edit, or the program root; may be null. */
	IsFragment getCurrFragment();

	/** The root of the program tree (the outline input); may be null. */
	IsFragment getProgramFragment();

	/** A variable, or failing that a paragraph, with the given name; null if none. */
	IsFragment findSelectedFragment(String selectionText);

	String getProgName();

	String getInheritsClass();

	String[] getImplementsClasses();

	/** Source format of the edited file. */
	int getFormat();

	int getTabWidth();

	IProject getProject();
}
