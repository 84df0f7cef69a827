/*
 * Decides what a double click selects: doubleClicked records the caret, then matchBracketsAt pairs
 * a quote beside the caret with its partner, falling back to matchWord. Both leave exclusive
 * bounds in startPosition and endPosition for the select methods.
 */
package com.obvivex.plugins.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

public class ObvivexDoubleClickSelector implements ITextDoubleClickStrategy {
	
	public static final String rcsid = "$Id: IscobolDoubleClickSelector.java,v 1.1.1.1 2006/10/16 08:30:36 devuser Exp $";
	protected ITextViewer textViewer;
	protected int position;
	protected int startPosition;
	protected int endPosition;
	
	// The base characters used for bracket matching
	protected static char[]  fgBrackets = { '\"', '\"', '\'', '\'' };

	public void init(ITextViewer text, int pos) {

		position = pos;
		if (position < 0)
			return;

		textViewer = text;
	}

	public void doubleClicked(ITextViewer text) {

		init(text, text.getSelectedRange().x);

		if (!selectBracketBlock())
			selectWord();
	}

	/**
	 * For '"abc"' with the caret at 1, the opener at 0 is found and the forward search stops at 4.
	 * A caret at offset 0 or at the document end makes getChar throw, returning false.
	 */
	protected boolean matchBracketsAt() {

		char prevChar, nextChar;
		int i;

		int bracketIndex1 = fgBrackets.length;
		int bracketIndex2 = fgBrackets.length;
		startPosition = -1;
		endPosition = -1;

		try {
			IDocument doc = textViewer.getDocument();

			prevChar = doc.getChar(position - 1);
			nextChar = doc.getChar(position);

			// search for opening peer character next to the caret
			for (i = 0; i < fgBrackets.length; i += 2) {
				if (prevChar == fgBrackets[i]) {
					startPosition = position - 1;
					bracketIndex1 = i;
				}
			}

			// search for closing peer character next to the caret
			for (i = 1; i < fgBrackets.length; i += 2) {
				if (nextChar == fgBrackets[i]) {
					endPosition = position;
					bracketIndex2 = i;
				}
			}

			if ((startPosition > -1) && (bracketIndex1 < bracketIndex2)) {
				endPosition = searchForClosingBracket(startPosition, prevChar, fgBrackets[bracketIndex1 + 1], doc);
				if (endPosition > -1)
					return true;
				else
					startPosition = -1;
			}

			else if (endPosition > -1) {
				startPosition = searchForOpenBracket(endPosition, fgBrackets[bracketIndex2 - 1], nextChar, doc);
				if (startPosition > -1)
					return true;
				else
					endPosition = -1;
			}

		} catch (BadLocationException x) {
		}
		return false;
	}

	/**
	 * In 'ab cd' with the caret at 3, the scans stop at 2 and 5, selecting 'cd'.
	 */
	protected boolean matchWord() {

		IDocument doc = textViewer.getDocument();
		int pos;

		try {

			pos = position;
			char c = ' ';

			while (pos >= 0) {
				c = doc.getChar(pos);
				if (!ObvivexWordDetector.IsWordPart(c))
					break;
				--pos;
			}
			startPosition = pos;

			pos = position;
			int length = doc.getLength();

			while (pos < length) {
				c = doc.getChar(pos);
				if (!ObvivexWordDetector.IsWordPart(c))
					break;
				++pos;
			}
			endPosition = pos;
			return true;

		} catch (BadLocationException x) {
		}
		return false;
	}

	/**
	 * When opener and closer are the same character, the first occurrence closes; -1 if none
	 * before the document end.
	 */
	protected int searchForClosingBracket(int startPosition, char openBracket, char closeBracket, IDocument document) throws BadLocationException {

		int stack = 1;
		int closePosition = startPosition + 1;

		char nextChar;
		int length = document.getLength();

		while (closePosition < length && stack > 0) {
			nextChar = document.getChar(closePosition);
			if (nextChar == openBracket && nextChar != closeBracket)
				++stack;
			else if (nextChar == closeBracket)
				--stack;
			++closePosition;
		}
		
		return stack == 0 ? (closePosition - 1) : -1;
	}

	protected int searchForOpenBracket(int startPosition, char openBracket, char closeBracket, IDocument document) throws BadLocationException {

		int stack = 1;
		int openPos = startPosition - 1;

		char nextChar;

		while (openPos >= 0 && stack > 0) {
			nextChar = document.getChar(openPos);

			if (nextChar == closeBracket && nextChar != openBracket)
				++stack;
			else if (nextChar == openBracket)
				--stack;
			--openPos;
		}
		return stack == 0 ? (openPos + 1) : -1;
	}

	protected boolean selectBracketBlock() {

		if (matchBracketsAt()) {
			// Bounds are exclusive, so the selection starts one past startPosition.
			if (startPosition == endPosition)
				textViewer.setSelectedRange(startPosition, 0);
			else
				textViewer.setSelectedRange(startPosition + 1, endPosition - startPosition - 1);
			return true;
		}
		return false;
	}

	protected void selectWord() {

		if (matchWord()) {
			// Equal bounds arise when the caret sits on a non-word character, giving an empty
			// selection there.
			if (startPosition == endPosition)
				textViewer.setSelectedRange(startPosition, 0);
			else
				textViewer.setSelectedRange(startPosition + 1, endPosition - startPosition - 1);
		}
	}

	public ITextViewer getTextViewer() {
		return textViewer;
	}

	public int getPosition() {
		return position;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}
}
