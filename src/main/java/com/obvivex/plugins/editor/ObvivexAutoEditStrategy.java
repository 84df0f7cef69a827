package com.obvivex.plugins.editor;

import com.iscobol.compiler.PreProcessor;
import com.iscobol.compiler.Token;
import com.iscobol.compiler.TokenList;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;

/** 
 * This is a smart indent strategy for VisualCOBOL.
 * A "matching end keyword" like END-PERFORM being typed
 * is moved to the indent level of the matching keyword (eg. PERFORM).
 * A tab may be replaced by spaces up to the next tab stop.
 */
public class ObvivexAutoEditStrategy implements IAutoEditStrategy {

	private DefaultIndentLineAutoEditStrategy defaultStrategy =
		new DefaultIndentLineAutoEditStrategy();
	
	private ObvivexSourceViewerConfiguration configuration;
	
	private static final String eol = System.getProperty("line.separator", "\n");
	private static final Map endTokens;
	
	static {
		endTokens = new HashMap();
		endTokens.put("END-ACCEPT", "ACCEPT");
		endTokens.put("END-ADD", "ADD");
		endTokens.put("END-CALL", "CALL");
		endTokens.put("END-CHAIN", "CHAIN");
		endTokens.put("END-COMPUTE", "COMPUTE");
		endTokens.put("END-DELETE", "DELETE");
		endTokens.put("END-DISPLAY", "DISPLAY");
		endTokens.put("END-DIVIDE", "DIVIDE");
		endTokens.put("END-EVALUATE", "EVALUATE");
		endTokens.put("END-EXEC", "EXEC");
		endTokens.put("END-IF", "IF");
		endTokens.put("END-INVOKE", "INVOKE");
		endTokens.put("END-MODIFY", "MODIFY");
		endTokens.put("END-MOVE", "MOVE");
		endTokens.put("END-MULTIPLY", "MULTIPLY");
		endTokens.put("END-PERFORM", "PERFORM");
		endTokens.put("END-READ", "READ");
		endTokens.put("END-RECEIVE", "RECEIVE");
		endTokens.put("END-RETURN", "RETURN");
		endTokens.put("END-REWRITE", "REWRITE");
		endTokens.put("END-SEARCH", "SEARCH");
		endTokens.put("END-START", "START");
		endTokens.put("END-STRING", "STRING");
		endTokens.put("END-SUBTRACT", "SUBTRACT");
		endTokens.put("END-SYNCHRONIZED", "SYNCHRONIZED");
		endTokens.put("END-TRY", "TRY");
		endTokens.put("END-UNSTRING", "UNSTRING");
		endTokens.put("END-WAIT", "WAIT");
		endTokens.put("END-WRITE", "WRITE");
		endTokens.put("END-XML", "XML");
	}
	
	/** Constructor. */
	public ObvivexAutoEditStrategy(ObvivexSourceViewerConfiguration conf){
		configuration = conf;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.IAutoEditStrategy#customizeDocumentCommand(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.DocumentCommand)
	 */
	public void customizeDocumentCommand(IDocument doc, DocumentCommand cmd) {
		if (cmd.text.equals("\t") &&
			configuration.getEditor().getInsertSpacesForTab())
		{
			boolean insertMode = configuration.getEditor().isInInsertMode();
			IRegion r = null;
			try {
				r = doc.getLineInformationOfOffset(cmd.offset);
			} catch (BadLocationException e) {}
			if (r == null) return;
			int lineOffset = cmd.offset - r.getOffset();
			int tabStops[] = configuration.getEditor().getTabStops();
			boolean ok = false;
			for (int i = 0; i < tabStops.length && !ok; i++) {
				int tabWidth;
				// Tab stops are 1-based columns and lineOffset is 0-based, so the width is stop -
				// 1 - offset. A stop of 8 at offset 3 gives 4 spaces, and the first stop strictly
				// beyond the caret wins.
				if ((tabWidth = (tabStops[i] - 1 - lineOffset)) > 0) {
					cmd.text = getSpaces(tabWidth);
					ok = true;
				}
			}
			if (!ok) {
				// default behavior
				int tabStop = tabStops.length > 0 ? tabStops[tabStops.length - 1] : 0;
				int defTabWidth = configuration.getEditor().getTabWidth();
				tabStop += defTabWidth;
				// The loop exits only once a width is positive. Each pass adds the default tab
				// width past the last configured stop, so a non-positive tab width from the editor
				// would loop forever.
				while (!ok) {
					int tabWidth;
					if ((tabWidth = (tabStop - 1 - lineOffset)) > 0) {
						cmd.text = getSpaces(tabWidth);
						ok = true;
					}
					tabStop += defTabWidth;
				}
				// The loop above only ends with ok true, so this branch never runs.
				if (!ok)
					cmd.text = getSpaces(tabStop - lineOffset);
			}
			// In overwrite mode the padding replaces existing characters, but never past the end
			// of the line, so the line delimiter is kept.
			if (!insertMode)
				cmd.length = Math.min(cmd.text.length(), r.getLength() - lineOffset);
		}
		else if (cmd.text == null || TextUtilities.endsWith(doc.getLegalLineDelimiters(), cmd.text) != -1)
			defaultCustomizeDocumentCommand(doc, cmd);
		else {			
			Hashtable nrw = new Hashtable();
			String line = null;
			int lineOffs = 0;
			try {
				IRegion r = doc.getLineInformationOfOffset(cmd.offset);
				line = doc.get( r.getOffset(), r.getLength() );
				lineOffs = cmd.offset - r.getOffset();
			} catch ( BadLocationException e ) {	}
			if (line == null) return;
			int newLineDelim = cmd.text.indexOf( eol );
			String text = newLineDelim >= 0 && newLineDelim < cmd.text.length() ? 
					cmd.text.substring( 0, newLineDelim ) : cmd.text;
			// Builds the line as it will look after the edit. Only the first line of a multi-line
			// insert is used, and the replaced range is clamped to the line length.
			line = new StringBuffer( line ).replace( lineOffs,
                          Math.min( lineOffs + cmd.length, line.length() ), text ).toString();
			int format = configuration.getEditor().getFormat();
			TokenList tl =	
				PreProcessor.tokenizer( new StringBuffer( line ),
					'.',
					false, nrw );
			String newToken = null;
			int newTokenOffset = -1;
			Token tk = tl.getFirstWithSep();
			while (tk != null && newToken == null) {
				if (isComment(tk.getWord(), tk.getOffset(), format))
					// Inside a comment: leave the command unchanged
					return;
				// Picks the first token whose end passes the caret, that is, the token being typed
				// into or directly after it.
				if (tk.getOffset() + tk.getWord().length() > lineOffs) {
					// The inserted text is within the current token
					newToken = tk.getWord();
					newTokenOffset = tk.getOffset();
				}
				tk = tl.getNextWithSep();
			}
			if (newToken == null)
				// No token reaches the insertion point
				return;
			// A replace or delete that starts exactly at a token start is not typing into that
			// token, so indentation is left alone.
			if (newTokenOffset == lineOffs && cmd.length > 0)
				// The inserted text is not within the current token (eg. user pressed DEL)
				return;
			String newTokenUp = newToken.toUpperCase();
			String keyword = (String)endTokens.get(newTokenUp);
			if (keyword != null) {
				// Found new matching keyword. We'll search for corresponding keyword
				int lineIndex;
				try {
					// The search starts on the line above the caret, so a matching keyword on the
					// same line is never used.
					lineIndex = doc.getLineOfOffset(cmd.offset) - 1;
				} catch (BadLocationException e) {
					return;
				}
				int keywordOffset = -1;
				int openStmt = 0;
				while (lineIndex >= 0 && keywordOffset < 0) {
					// Scan the previous lines backwards for the corresponding token
					try {
						IRegion r = doc.getLineInformation( lineIndex );
						line = doc.get( r.getOffset(), r.getLength() );
					} catch ( BadLocationException e ) {	return;	}
					tl =	
						PreProcessor.tokenizer( new StringBuffer( line ),
							'.',
							false, nrw );
					tk = tl.getFirstWithSep();
					// Tokens after a comment start are skipped for the rest of that line.
					while (tk != null && keywordOffset < 0 && !isComment(tk.getWord(), tk.getOffset(), format)) {
						String word = tk.getWord().toUpperCase();
						// Nested END-x tokens met while scanning back each skip one earlier
						// opening keyword. This way END-IF lines up with its own IF and not an
						// inner one.
						if (word.equals(newTokenUp))
							openStmt++;
						else if (word.equals(keyword)) {
							if (openStmt == 0)
								keywordOffset = tk.getOffset();
							else
								openStmt--;
						}
						tk = tl.getNextWithSep();
					}
					lineIndex--;
				}
				if (keywordOffset >= 0) {
					// Keyword found, adjust the current token offset according to this
					int diff = keywordOffset - newTokenOffset;
					if (diff > 0) {
						// Add an indentation
						cmd.offset -= lineOffs - newTokenOffset;
						cmd.length += lineOffs - newTokenOffset;
						// idx is how far the token extends past the caret. It is negative only
						// when the caret is beyond the token end.
						int idx = newTokenOffset + newToken.length() - lineOffs;
						if (idx >= 0) {
							if (idx <= cmd.text.length())
								cmd.text = getSpaces(diff) + newToken + cmd.text.substring(idx);
							else {
								// Some chars of the newToken will be deleted
								cmd.length += idx - cmd.text.length();
								cmd.text = getSpaces(diff) + newToken;
							}
						} else
							cmd.text = getSpaces(diff) + newToken + cmd.text;
					} else if (diff < 0) {
						// Remove an indentation
						cmd.offset -= lineOffs - newTokenOffset - diff;
						cmd.length += lineOffs - newTokenOffset - diff;
						int idx = newTokenOffset + newToken.length() - lineOffs;
						if (idx >= 0) {
							if (idx <= cmd.text.length())
								cmd.text = newToken + cmd.text.substring(idx);
							else {
								// Some chars of the newToken will be deleted
								cmd.length += idx - cmd.text.length();
								cmd.text = newToken;
							}
						} else
							cmd.text = newToken + cmd.text;
					}
					// Else already ok...
				}
			}
		}
	}

	/** Use the default strategy (copy indent from previous line) */
	private void defaultCustomizeDocumentCommand(IDocument d, DocumentCommand c) {
		// Used for newlines and for a null command text: the new line copies the previous line's
		// indent.
		defaultStrategy.customizeDocumentCommand( d, c );
	}
	
	/** Check if the given word starts a comment */
	private boolean isComment(String word, int offs, int format) {
		// format 2: '*' in column 1; format 1: '*' in the indicator area (column 7)
		return word.startsWith("*>") ||
			word.startsWith("|") ||
			(word.equals("*") && offs == 0 && format == 2) ||
			(word.equals("*") && offs == 6 && format == 1);
	}
	
	/** Return a string containing 'n' spaces */
	private String getSpaces(int n) {
		// A negative or zero n returns an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < n; i++)
			sb.append(' ');
		return sb.toString();
	}
}
