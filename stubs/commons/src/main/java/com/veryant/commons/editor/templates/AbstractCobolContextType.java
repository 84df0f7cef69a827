// Stand-in for the outside editor toolkit (com.veryant.commons.editor): template context type for COBOL editors.
package com.veryant.commons.editor.templates;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.jface.text.templates.TemplateVariableResolver;

import com.veryant.commons.editor.ICobolEditor;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

/**
 * Template context for COBOL code. Besides the standard global variables (cursor, selections,
 * dollar, date, year, time, user) it knows {@code ${var}} (the data items visible where the user
 * edits), {@code ${paragraph}} (the paragraphs) and {@code ${progname}}, all read through the
 * editor given with {@link #setEditor(ICobolEditor)}.
 * <p>
 * While {@link #setShowVars(boolean) showVars} is on (a proposal is being inserted), every
 * placeholder of a type no resolver knows, e.g. the {@code ${Jint_0}} arguments of a method
 * call, keeps its name as default value and offers the data items as choices.
 * <p>
 * In a document, every later line of a template starts at the indentation of the line where the
 * template is inserted (in ANSI format columns 1-7 count as blanks), followed by the pattern's own
 * indent.
 * <p>
 * Subclasses are created from the plug-in registry with the no-argument constructor.
 */
public abstract class AbstractCobolContextType extends TemplateContextType {

	public static final String VAR = "var";
	public static final String PARAGRAPH = "paragraph";
	public static final String PROGNAME = "progname";

	private ICobolEditor editor;
	private boolean showVars;

	public AbstractCobolContextType() {
		addResolver(new GlobalTemplateVariables.Cursor());
		addResolver(new GlobalTemplateVariables.WordSelection());
		addResolver(new GlobalTemplateVariables.LineSelection());
		addResolver(new GlobalTemplateVariables.Dollar());
		addResolver(new GlobalTemplateVariables.Date());
		addResolver(new GlobalTemplateVariables.Year());
		addResolver(new GlobalTemplateVariables.Time());
		addResolver(new GlobalTemplateVariables.User());
		addResolver(new Resolver(VAR, "Data items visible at the cursor") {
			@Override
			protected String[] resolveAll(TemplateContext context) {
				return variableNames();
			}
		});
		addResolver(new Resolver(PARAGRAPH, "Paragraphs of the program") {
			@Override
			protected String[] resolveAll(TemplateContext context) {
				return paragraphNames();
			}
		});
		addResolver(new Resolver(PROGNAME, "Name of the program or class") {
			@Override
			protected String resolve(TemplateContext context) {
				return editor == null ? null : editor.getProgName();
			}
		});
	}

	/** The editor whose program the resolvers read; may be null. */
	public void setEditor(ICobolEditor editor) {
		this.editor = editor;
	}

	public ICobolEditor getEditor() {
		return editor;
	}

	/** Whether unknown placeholders offer the data items as choices. */
	public void setShowVars(boolean showVars) {
		this.showVars = showVars;
	}

	public boolean isShowVars() {
		return showVars;
	}

	/** The properties of a screen item, for screen templates. */
	public abstract String[] getScreenProperties(String screenName);

	@Override
	public void resolve(TemplateVariable variable, TemplateContext context) {
		if (showVars && getResolver(variable.getType()) == null) {
			String[] names = variableNames();
			if (names.length > 0) {
				String[] values = new String[names.length + 1];
				values[0] = variable.getName();
				System.arraycopy(names, 0, values, 1, names.length);
				variable.setValues(values);
				variable.setUnambiguous(false);
				variable.setResolved(true);
				return;
			}
		}
		super.resolve(variable, context);
	}

	@Override
	public void resolve(TemplateBuffer buffer, TemplateContext context) throws BadLocationException {
		super.resolve(buffer, context);
		if (!(context instanceof DocumentTemplateContext)) {
			return;
		}
		IDocument doc = ((DocumentTemplateContext) context).getDocument();
		int start = ((DocumentTemplateContext) context).getStart();
		int lineStart = doc.getLineInformationOfOffset(start).getOffset();
		// ANSI format (1): the sequence number and indicator, columns 1-7, count as blanks
		int seq = editor != null && editor.getFormat() == 1 ? Math.min(7, start - lineStart) : 0;
		String indent = ("       ".substring(0, seq) + doc.get(lineStart + seq, start - lineStart - seq))
			.replaceFirst("\\S.*", "");
		String text = buffer.getString();
		TemplateVariable[] variables = buffer.getVariables();
		for (TemplateVariable v : variables) {
			int[] offsets = v.getOffsets();
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] += indent.length() * (text.substring(0, offsets[i]).split("\n", -1).length - 1);
			}
			v.setOffsets(offsets);
		}
		buffer.setContent(text.replace("\n", "\n" + indent), variables);
	}

	/** The fragment the user edits: the current method or program, else the program root. */
	private IsFragment currentFragment() {
		if (editor == null) {
			return null;
		}
		IsFragment f = editor.getCurrFragment();
		return f != null ? f : editor.getProgramFragment();
	}

	/**
	 * Names of the data items visible in the current fragment, each once; FILLERs and REPOSITORY
	 * class entries are left out.
	 */
	String[] variableNames() {
		IsFragment f = currentFragment();
		if (f == null) {
			return new String[0];
		}
		Set<String> names = new LinkedHashSet<>();
		for (VarDecl v : f.getVariables()) {
			if (!v.isFiller() && !v.isStatic() && v.getName() != null && v.getName().length() > 0) {
				names.add(v.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** Names of the paragraphs of the current fragment, each once. */
	String[] paragraphNames() {
		IsFragment f = currentFragment();
		if (f == null) {
			return new String[0];
		}
		Set<String> names = new LinkedHashSet<>();
		for (IsFragment p : f.getParagraphs()) {
			if (p.getName() != null) {
				names.add(p.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** A resolver with a type and description. */
	private static class Resolver extends TemplateVariableResolver {
		Resolver(String type, String description) {
			super(type, description);
		}
	}
}
