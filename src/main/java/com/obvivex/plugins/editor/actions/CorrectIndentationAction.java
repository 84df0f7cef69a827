/*
 * Re-indents the selected source lines, or the caret's line when nothing is selected, as one
 * undoable edit. run first calls getSelectionRanges, which resolves the ObvivexEditor and viewer
 * and widens the range to whole lines; indentText then rebuilds the text line by line through
 * indentLine. For each line, indentLine picks a reference token on an earlier line through the
 * backward searches, choosing by the enclosing fragment type and the line's first word, and indent
 * moves the line's first token to that token's column plus an extra amount. Per-line shifts go
 * into indent[] and tokenized lines into tls, so later lines follow how earlier lines in the same
 * run were moved.
 */
package com.obvivex.plugins.editor.actions;

import com.iscobol.compiler.PreProcessor;
import com.iscobol.compiler.Token;
import com.iscobol.compiler.TokenList;
import com.obvivex.plugins.editor.Tokens;
import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Corrige l'indentamento del testo
 */
public class CorrectIndentationAction extends Action implements
        IEditorActionDelegate {

    /**
     * Editor di riferimento
     */
    protected IEditorPart editor;

    /**
     * Prima linea della selezione
     */
    protected int startLine = -1;

    /**
     * Ultima linea della selezione
     */
    protected int endLine = -1;

    /**
     * Posizione di inizio della selezione
     */
    protected int startOffs = -1;

    /**
     * Posizione di fine della selezione
     */
    protected int endOffs = -1;

    // Viewer dell'editor
    private TextViewer viewer;

    /**
     * Set, together with viewer, by getSelectionRanges on each run, either from the editor itself
     * or through its adapter.
     */
    private ObvivexEditor obvivexEditor;

    /**
     * ID dell'azione
     */
    public static final String ID = "com.obvivex.plugins.editor.actions.CorrectIndentationAction";

    /**
     * ID della definizione
     */
    public static final String DEFINITION_ID = "com.veryant.commons.editor.commands.textCorrectIndentation";

    /**
     * Joins the rebuilt lines and starts the continuation line that indent may add; falls back to
     * "\n" when the property is absent.
     */
    private static final String eol = System.getProperty("line.separator", "\n");

    /**
     * Constructor for CorrectIndentationAction.
     */
    public CorrectIndentationAction() {
        super();
        // Unlike the three-argument constructor, this one also sets the command definition id and
        // the action id, which key bindings and lookup by id rely on.
        setText(VresourceBundle
                .getString("correctIndentationAction.label"));

        setActionDefinitionId(DEFINITION_ID);
        setId(ID);
    }

    /**
     * Costruttore
     * 
     * @param text etichetta
     * @param toolTipText tooltip
     * @param image icona
     */
    public CorrectIndentationAction(String text, String toolTipText,
            ImageDescriptor image) {
        super();
        setText(text);
        setToolTipText(toolTipText);
        setImageDescriptor(image);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction,
     *      org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // Only stores the part; turning it into an ObvivexEditor is left to getSelectionRanges
        // when the action runs.
        editor = targetEditor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        run();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.IAction#run()
     */
    public void run() {
        // Refreshes viewer, obvivexEditor and the four range fields before they are copied to
        // locals.
        getSelectionRanges();
        TextViewer viewer = this.viewer;
        int sl = startLine;
        int el = endLine;
        int so = startOffs;
        int eo = endOffs;
        ObvivexEditor isEd = obvivexEditor;

        // sl is -1 when no viewer was found, so the text is left untouched in that case.
        if (isEd != null && viewer != null && sl >= 0) {
            StyledText styledText = viewer.getTextWidget();
            String newText = indentText(isEd, styledText, sl, el);
            if (newText != null) {
                int cp = styledText.getCaretOffset();
                IUndoManager manager = viewer.getUndoManager();
                // Wrapping the replacement in a compound change lets a single undo restore every
                // reindented line at once.
                manager.beginCompoundChange();
                styledText.replaceTextRange(so, eo - so, newText);
                manager.endCompoundChange();
                // The caret goes back to its former numeric offset, without adjusting for spaces
                // added or removed before it.
                styledText.setCaretOffset(cp);
            }
        }
    }

    // Indenta le linee del testo
    protected String indentText(ObvivexEditor isEd, StyledText styledText, int sl,
            int el) {
        int lineIdx;
        // Both arrays have one slot per line of the range, indexed by line minus sl; indent holds
        // the shift applied to each line and tls caches its tokens.
        int indent[] = new int[el - sl + 1];
        TokenList tls[] = new TokenList[el - sl + 1];

        StringBuffer result = new StringBuffer();

        for (lineIdx = sl; lineIdx <= el; lineIdx++) {
            result.append(indentLine(isEd, styledText, lineIdx, sl, indent, tls));
            // No eol follows the last line, matching the range that run replaces, which ends
            // before the last line's terminator.
            if (lineIdx < el) {
                result.append(eol);
            }
        }

        return result.toString();

    }

    // Linea di commento: '*' in colonna 7 (formato fisso) o 1 (formato libero), oppure ">*"
    private boolean isComment(Token tk, int format) {
        // By operator precedence this reads as (token 42 at the format's column) or a word
        // starting with ">*", so the ">*" form counts at any column and in any format.
        if (tk.getToknum() == 42
                && ((tk.getOffset() == 6 && format == 1) || (tk
                        .getOffset() == 0 && format == 2))
                || tk.getWord().startsWith(">*")) {
            return true;
        }
        return false;
    }

    // Indenta una linea
    protected String indentLine(ObvivexEditor isEd, StyledText styledText,
            int lineIdx, int sl, int indent[], TokenList tls[]) {
        int type = 0;
        boolean ok;
        String line;
        IsFragment fr = isEd.getFragmentAtLine(lineIdx);
        // The line is read from the widget as it is now; the range is only replaced after every
        // line has been processed.
        StringBuffer result = new StringBuffer(styledText.getLine(lineIdx));
        line = result.toString();
        int tabWidth = isEd.getTabWidth();

        if (fr != null) {
            type = fr.getType();
        }

        TokenList tl = getTokenList(lineIdx - sl, tls, lineIdx, styledText);
        Token tk;
        Token first = tl.getFirst();

        // Blank and comment lines are returned unchanged and leave their indent slot at 0.
        if (first == null || isComment(first,isEd.getFormat())) {
            return line;
        }

        int level;
        String openToken;
        switch (type) {
        case 5: // paragrafo
            // When the first word equals the paragraph's name the line is the paragraph header,
            // aligned with the nearest earlier line that starts with token 640.
            if (first.getWord().toUpperCase().equals(fr.getName())) {
                tk = findToken(640, styledText, lineIdx - 1,
                        sl, tls);
                indent(isEd, result, tk, first, lineIdx, sl, indent, 0);
            } else {
                // A closing word is aligned with its matching opener at the same column; any other
                // line goes tabWidth past the nearest opener, or 4 columns past a line-starting
                // 640 token when the search stops there.
                openToken = Tokens.endTokens.get(first.getWord()
                        .toUpperCase());
                if (openToken != null) {
                    tk = findOpenToken(styledText, lineIdx - 1, sl, tls,
                            openToken);
                    level = 0;
                } else {
                    tk = findOpenToken(styledText, lineIdx - 1, sl, tls);
                    if (tk != null && tk.getToknum() != 640) {
                        level = tabWidth;
                    } else {
                        level = 4;
                    }
                }
                indent(isEd, result, tk, first, lineIdx, sl, indent, level);
            }
            break;
        case 13: // dichiarazione di variabile
            IsFragment sec;
            // Walks up the parents to the first fragment that is not a variable declaration; its
            // name bounds the search below.
            for (sec = fr; sec.getType() == 13; sec = sec
                    .getParent());
            level = ((VarDecl) fr).getLevel();
            // Level 77 is treated as 1: no positive level number is below 1, so only the line
            // starting the section can end the search.
            if (level == 77) {
                level = 1;
            }
            tk = findLevelNumberLess(level, styledText, lineIdx - 1, sl, tls, sec
                    .getName().toUpperCase());
            // Indents by tabWidth under a token numbered 10002 and aligns at the same column under
            // anything else, such as the section start.
            if (tk != null && tk.getToknum() == 10002) {
                level = tabWidth;
            } else {
                level = 0;
            }
            indent(isEd, result, tk, first, lineIdx, sl, indent, level);
            break;
        default:
            ok = false;
            // A line starting with token 10009 followed by 10006 is aligned with the nearest
            // earlier line starting with token 640.
            if (first.getToknum() == 10009) {
                tk = tl.getNext();
                if (tk != null && tk.getToknum() == 10006) {
                    tk = findToken(640, styledText,
                            lineIdx - 1, sl, tls);
                    if (tk != null) {
                        indent(isEd, result, tk, first, lineIdx, sl, indent, 0);
                        ok = true;
                    }
                } else if (tk != null) {
                    // Steps the cursor back after peeking with getNext, so later reads of this
                    // list start from the same token again.
                    tl.getPrevious();
                }
            }
            // The fallbacks run in order and each only if the previous one found nothing: matching
            // opener for a closing word, then any opener, then a lower level number; if all fail
            // the line stays as it was.
            if (!ok) {
                openToken = Tokens.endTokens.get(first.getWord()
                        .toUpperCase());
                if (openToken != null) {
                    tk = findOpenToken(styledText, lineIdx - 1, sl, tls,
                            openToken);
                    if (tk != null) {
                        indent(isEd, result, tk, first, lineIdx, sl, indent, 0);
                        ok = true;
                    }
                }
            }
            if (!ok) {
                tk = findOpenToken(styledText, lineIdx - 1, sl, tls);
                if (tk != null) {
                    if (tk.getToknum() == 640) {
                        level = 4;
                    } else {
                        level = tabWidth;
                    }
                    indent(isEd, result, tk, first, lineIdx, sl, indent, level);
                    ok = true;
                }
            }
            if (!ok) {
                level = Tokens.getLevelNumber(first.getWord());
                if (level == 77) {
                    level = 1;
                }
                tk = findLevelNumberLess(level, styledText, lineIdx - 1, sl, tls,
                        null);
                if (tk != null) {
                    if (tk.getToknum() == 10002) {
                        level = tabWidth;
                    } else {
                        level = 0;
                    }
                    indent(isEd, result, tk, first, lineIdx, sl, indent, level);
                    ok = true;
                }
            }
            break;
        }

        return result.toString();

    }

    // Indenta la linea rispetto al token di apertura
    private void indent(ObvivexEditor isEd, StringBuffer line, Token openToken,
            Token currToken, int lineIdx, int sl, int indent[], int currTokenIndent) {
        if (openToken != null) {
            // cloneToken stored a 1-based line number, so this gives the opener's slot in indent;
            // e.g. sl 10 and an opener on line index 12 give FLN 13 and slot 2. Openers above the
            // range use a shift of 0.
            int fln = openToken.getFLN()-1-sl;
            int ind = fln >= 0 && fln < indent.length ?indent[fln]:0;
            // Example: opener at column 11 on a line shifted by 4, current token at column 8,
            // extra level 4: diff = 11 + 4 - 8 + 4 = 11 spaces inserted before the current token.
            int diff = openToken.getOffset() + ind
                    - currToken.getOffset() + currTokenIndent;
            // A negative diff deletes the -diff characters just before the token, e.g. a token at
            // 12 with diff -4 loses indexes 8 to 11.
            if (diff < 0) {
                // Rimuovere caratteri blank
                line.delete(currToken.getOffset() + diff, currToken.getOffset());
            } else if (diff > 0) {
                // Inserire caratteri blank
                line.insert(currToken.getOffset(), getSpaces(diff));
                // In format 1, when the grown line passes 72 characters and index 71 - diff holds
                // no space, a line break plus twelve spaces is inserted at the last space at or
                // before that index.
                if (isEd.getFormat() == 1
                        && line.length() > 72
                        && line.charAt(71 - diff) != ' ') {
                    int idx = line.lastIndexOf(" ",71-diff);
                    line.replace(idx, idx, eol + "            ");
                }
            }
            // Records the shift in this line's own slot so that lines below that align with it add
            // the same amount.
            indent[lineIdx - sl] = diff;
        }
    }

    private String getSpaces(int n) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < n; i++) {
            result.append(' ');
        }

        return result.toString();
    }

    /**
     * Copies the token with fln as its line number; callers pass the 1-based line i + 1, which
     * indent later turns back into a slot.
     */
    private Token cloneToken(Token tk, int fln) {
        return new Token(tk.getToknum(), tk.getWord(), fln, tk.getOffset(),
                null);
    }

    // Crea le liste dei tokens
    private TokenList getTokenList(int tlIdx, TokenList tls[], int lineIdx,
            StyledText styledText) {

        // Lines inside the range are tokenized once and cached; lines above it give a negative
        // index and are tokenized anew on every call.
        if (tlIdx >= 0 && tlIdx < tls.length) {
            if (tls[tlIdx] == null) {
                tls[tlIdx] = PreProcessor.tokenizer(new StringBuffer(styledText
                        .getLine(lineIdx)), '.', true, null);
            }
            return tls[tlIdx];
        } else {
            return PreProcessor.tokenizer(new StringBuffer(styledText
                    .getLine(lineIdx)), '.', true, null);
        }

    }

    /**
     * Scans upward from lineIdx, each line from its last token to its first, for the opener named
     * openToken that is not closed before the current line; tk1 is the token after tk on the same
     * line.
     */
    private Token findOpenToken(StyledText styledText, int lineIdx, int sl,
            TokenList tls[], String openToken) {
        int openBlock = 0;

        for (int i = lineIdx; i >= 0; i--) {
            TokenList tl = getTokenList(i - sl, tls, i, styledText);
            Token tk = tl.getLast();
            Token tk1 = null;
            while (tk != null) {
                String word = tk.getWord().toUpperCase();
                String s;
                // Nesting example for an opener X: going up past a line-starting closer of X
                // counts one open block, the X above it cancels that block, and only the next X
                // further up is returned.
                if (isFirst(tl) && word.equals(openToken)) {
                    // A PERFORM followed by a token numbered 10009 is neither counted nor
                    // returned.
                    if (tk1 == null
                            || !(word.equals("PERFORM") && tk1.getToknum() == 10009)) {
                        if (openBlock == 0) {
                            return cloneToken(tk, i + 1);
                        } else {
                            openBlock--;
                        }
                    }
                } else if ((s = Tokens.endTokens.get(word)) != null
                        && s.equals(openToken)) {
                    if (tk1 == null
                            || !(word.equals("PERFORM") && tk1.getToknum() == 10009)) {
                        openBlock++;
                    }
                } else {
                    // A line starting with token 640 stops the search and is returned in place of
                    // the opener.
                    if (isFirst(tl) && tk.getToknum() == 640) {
                        return cloneToken(tk, i + 1);
                    }
                }
                tk1 = tk;
                tk = tl.getPrevious();
            }
        }

        return null;

    }

    /**
     * Same upward scan as the other overload, but any line-starting word in Tokens.openTokens is
     * an opener, and closing words and tokens numbered 10006 are counted as nested blocks without
     * the PERFORM test.
     */
    private Token findOpenToken(StyledText styledText, int lineIdx, int sl,
            TokenList tls[]) {
        int openBlock = 0;

        for (int i = lineIdx; i >= 0; i--) {
            TokenList tl = getTokenList(i - sl, tls, i, styledText);
            Token tk = tl.getLast(); 
            Token tk1 = null;
            while (tk != null) {
                String word = tk.getWord().toUpperCase();
                if (isFirst(tl) && Tokens.openTokens.containsKey(word)) {
                    if (tk1 == null
                            || !(word.equals("PERFORM") && tk1.getToknum() == 10009)) {
                        if (openBlock == 0) {
                            return cloneToken(tk, i + 1);
                        } else {
                            openBlock--;
                        }
                    }
                } else if (Tokens.endTokens.containsKey(word)
                        || tk.getToknum() == 10006) {
                    openBlock++;
                } else {
                    if (isFirst(tl) && tk.getToknum() == 640) {
                        return cloneToken(tk, i + 1);
                    }
                }
                tk1 = tk;
                tk = tl.getPrevious();
            }
        }

        return null;

    }

    /**
     * Returns a copy of the nearest line-starting token numbered toknum, from lineIdx upward, or
     * null when none is found.
     */
    private Token findToken(int toknum, StyledText styledText, int lineIdx,
            int sl, TokenList tls[]) {
        for (int i = lineIdx; i >= 0; i--) {
            TokenList tl = getTokenList(i - sl, tls, i, styledText);
            Token tk = tl.getLast();
            while (tk != null) {
                if (isFirst(tl) && tk.getToknum() == toknum) {
                    return cloneToken(tk, i + 1);
                }
                tk = tl.getPrevious();
            }
        }

        return null;

    }

    /**
     * Tests whether the cursor is on the first token by stepping back once; when a previous token
     * exists it steps forward again to restore the cursor.
     */
    private boolean isFirst(TokenList tl) {
        boolean result = (tl.getPrevious() == null);

        if (!result) {
            tl.getNext();
        }

        return result;

    }

    // Cerca un numero di livello minore o l'inizio della sezione
    private Token findLevelNumberLess(int level, StyledText styledText,
            int lineIdx, int sl, TokenList tls[], String secName) {
        // Scans upward for the nearest line whose first word is a level number below level or,
        // when secName is given, a word that secName starts with, which finds the section header.
        for (int i = lineIdx; i >= 0; i--) {
            TokenList tl = getTokenList(i - sl, tls, i, styledText);
            Token tk = tl.getLast();
            while (tk != null) {
                String word = tk.getWord();
                int l;
                if (isFirst(tl)) {
                    if ((l = Tokens.getLevelNumber(word)) > 0 && l < level) {
                        return cloneToken(tk, i + 1);
                    } else if (secName != null && secName.startsWith(word)) {
                        return cloneToken(tk, i + 1);
                    }
                }
                tk = tl.getPrevious();
            }
        }

        return null;

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /**
     * Resolves the editor and viewer, then sets the range to whole lines: startOffs at the start
     * of startLine and endOffs at the end of endLine's text, excluding its terminator.
     */
    private void getSelectionRanges() {
        if (editor != null) {
            if (editor instanceof ObvivexEditor) {
                obvivexEditor = (ObvivexEditor) editor;
                viewer = obvivexEditor.getViewer();
            } else {
                // Editors that are not themselves an ObvivexEditor may still supply one through
                // getAdapter.
                obvivexEditor = (ObvivexEditor) editor
                        .getAdapter(ObvivexEditor.class);
                if (obvivexEditor != null) {
                    viewer = obvivexEditor.getViewer();
                } else {
                    viewer = null;
                }
            }
        } else {
            viewer = null;
        }

        if (viewer != null) {
            StyledText styledText = viewer.getTextWidget();
            if (styledText.getSelectionCount() > 0) { // Non vuota
                Point sr = styledText.getSelectionRange();
                startLine = styledText.getLineAtOffset(sr.x);
                // The end offset is the position just past the selection, so a selection ending at
                // the very start of a line pulls that line into the range.
                endLine = styledText.getLineAtOffset(sr.x + sr.y);
                // Arrotondamento a linee intere
                startOffs = styledText.getOffsetAtLine(startLine);
                endOffs = styledText.getOffsetAtLine(endLine)
                        + styledText.getLine(endLine).length();
            } else {
                // With no selection the range is the caret's line alone.
                int cp = styledText.getCaretOffset();
                startLine = endLine = styledText.getLineAtOffset(cp);
                startOffs = styledText.getOffsetAtLine(startLine);
                endOffs = styledText.getOffsetAtLine(startLine)
                        + styledText.getLine(startLine).length();
            }
        } else {
            // All four fields at -1 make run skip the edit.
            endOffs = -1;
            startOffs = -1;
            endLine = -1;
            startLine = -1;
        }
    }

}
