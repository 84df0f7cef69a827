package com.obvivex.plugins.editor;

import com.iscobol.compiler.CobolToken;
import com.iscobol.compiler.GuiWords;
import com.iscobol.compiler.PreProcessor;
import com.iscobol.compiler.Token;
import com.iscobol.compiler.TokenList;
import com.obvivex.plugins.editor.actions.CapitalizeAction;
import com.obvivex.plugins.editor.actions.ContinueAction;
import com.obvivex.plugins.editor.actions.CorrectIndentationAction;
import com.obvivex.plugins.editor.actions.DisplayVariableEditorAction;
import com.obvivex.plugins.editor.actions.ExpandTabsToSpacesAction;
import com.obvivex.plugins.editor.actions.FormatTextAction;
import com.obvivex.plugins.editor.actions.JumpToSelectedLineAction;
import com.obvivex.plugins.editor.actions.LowerCaseAction;
import com.obvivex.plugins.editor.actions.OpenDeclarationAction;
import com.obvivex.plugins.editor.actions.StepIntoAction;
import com.obvivex.plugins.editor.actions.StepOutParagraphAction;
import com.obvivex.plugins.editor.actions.StepOutProgramAction;
import com.obvivex.plugins.editor.actions.StepOverAction;
import com.obvivex.plugins.editor.actions.ToggleBreakpointAction;
import com.obvivex.plugins.editor.actions.ToggleFoldingAction;
import com.obvivex.plugins.editor.actions.ToggleReconcilingAction;
import com.obvivex.plugins.editor.actions.ToggleWatchpointAction;
import com.obvivex.plugins.editor.actions.UpperCaseAction;
import com.obvivex.plugins.editor.annotations.CopyAnnotation;
import com.obvivex.plugins.editor.debug.ObvivexDebugTarget;
import com.obvivex.plugins.editor.debug.ObvivexThread;
import com.obvivex.plugins.editor.util.ColorProvider;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.views.ObvivexNavigator;
import com.veryant.commons.editor.ICobolEditor;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.MarginPainter;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.LineBackgroundEvent;
import org.eclipse.swt.custom.LineBackgroundListener;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.IUpdate;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Extends the {@link org.eclipse.ui.editors.text.TextEditor} class, adding 
 * Cobol-specific functionality: syntax highlighting, folding, an integrated
 * Outline View, debugging actions and a horizontal column ruler.
 * The source files can be displayed in ANSI and Terminal format.
 */
public class ObvivexEditor extends TextEditor implements LineStyleListener,
		IDebugEventSetListener, ICobolEditor {
	/**
	 * One-shot task for a delayed fragment highlight. The work is moved to the display thread
	 * because Timer threads cannot touch SWT widgets.
	 */
	private class HighlighterTask extends TimerTask {
		public void run() {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// The editor may have been closed before this runs.
					if (getViewer().getTextWidget() != null)
						highlightSelectedFragment();
					// Cancels this TimerTask after it runs so the next purge() drops it from the
					// timer queue.
					cancel();
				}
			});
		}
	}

	private class HorizontalRuler extends Canvas {
		Font lnFont = ObvivexEditorPlugin.getDefault().getFontProvider()
				.getFont(new FontData("Courier New", 8, SWT.BOLD)); //$NON-NLS-1$
		final int heightHint = 25;

		public HorizontalRuler(Composite parent, int style) {
			super(parent, style);
			addListener(SWT.Paint, new Listener() {
				public void handleEvent(Event e) {
					paint(e);
				}
			});
		}

		void drawString(StyledText textWidget, Rectangle clientArea, GC gc, int x,
				int averageCharWidth, String text) {
			gc.setFont(lnFont);
			FontMetrics lnMetrics = gc.getFontMetrics();
			// add 1 so that if the font is too large, we chop off the bottom,
			// not the top of the numbers
			int y1 = clientArea.y + (heightHint - lnMetrics.getHeight()) / 2 + 1;
			// Centers the text in one character cell. The offset can be negative when the ruler
			// font is wider than the editor font.
			int pad = (averageCharWidth - (lnMetrics.getAverageCharWidth() * text.length())) / 2;
			gc.drawString(text, x + pad, y1);
		}

		void paint(Event e) {
			GC gc = e.gc;
			StyledText textWidget = getViewer().getTextWidget();
			gc.setBackground(textWidget.getBackground());
			gc.setForeground(textWidget.getForeground());

			Rectangle clientArea = getClientArea();

			Rectangle textBounds = textWidget.getBounds();
			if (textWidget.getVerticalBar().isVisible())
				textBounds.width -= textWidget.getVerticalBar().getSize().x;

			// draw the border of the ruler
			gc.drawRectangle(clientArea);
			gc.fillRectangle(clientArea.x + 1, clientArea.y + 1, clientArea.width - 2, clientArea.height - 2);
			gc.setFont(textWidget.getFont());
			FontMetrics textMetrics = gc.getFontMetrics();
			int averageCharWidth = textMetrics.getAverageCharWidth();
			int baseline = textMetrics.getAscent();

			int x = textBounds.x;
			// lastHorizontalPixel is -1 until the first paint; it is clamped to 0 so the column
			// math starts at column 1.
			int lhPix = lastHorizontalPixel;
			if (lhPix < 0)
				lhPix = 0;
			// Finds the first column whose left edge is fully in view. Example: char width 8 and
			// scroll 20 pixels give column 3 with remainder 4, so x moves 4 pixels right and
			// drawing starts at column 4.
			int column = (lhPix / averageCharWidth) + 1;
			int mod = lhPix % averageCharWidth;
			if (mod > 0) {
				x += averageCharWidth - mod;
				column++;
			}

			int format = getFormat();
			boolean ansi = (format == 1);
			boolean term = (format == 2);

			int caretOffs = textWidget.getCaretOffset();
			int caretLine = textWidget.getLineAtOffset(caretOffs);
			// The caret column is 1-based and counts characters, not visual columns, so tabs
			// before the caret shift it.
			int caretColumn = (caretOffs - textWidget.getOffsetAtLine(caretLine)) + 1;

			// Columns are drawn up to the right edge of the text, excluding the vertical scrollbar
			// width.
			while (x < textBounds.x + textBounds.width) {
				// The caret column is drawn inverted. The colors are reset at the end of each
				// iteration.
				if (column == caretColumn) {
					gc.setBackground(textWidget.getForeground());
					gc.setForeground(textWidget.getBackground());
					gc.fillRectangle(x, clientArea.y + 1, averageCharWidth, clientArea.height - 2);
				}
				// ANSI marks at columns 7, 8, 12 and 73 line up with the margin painters at
				// 0-based columns 6, 7, 11 and 72.
				if (ansi && column == 7) { //indicator
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "*"); //$NON-NLS-1$
				} else if (ansi && column == 8) { //A
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "A"); //$NON-NLS-1$
				} else if (ansi && column == 12) { //B
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "B"); //$NON-NLS-1$
				} else if (ansi && column == 73) { //I
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "I"); //$NON-NLS-1$
				} else if (term && column == 1) { //*
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "*"); //$NON-NLS-1$
				} else if (term && column == 2) { //A
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "A"); //$NON-NLS-1$
				} else if (term && column == 6) { //B
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "B"); //$NON-NLS-1$
				} else if (column % 10 == 0) {
					drawString(textWidget, clientArea, gc, x, averageCharWidth, "" + (column / 10)); //$NON-NLS-1$
				} else if (column % 5 == 0) {
					// On the caret column the tick uses the background color so it stays visible
					// on the inverted cell.
					gc.setBackground(column == caretColumn ? textWidget.getBackground()
							: textWidget.getForeground());
					int pad = (averageCharWidth - 4) / 2;
					gc.fillRectangle(x + pad, clientArea.y + baseline - 1, 4, 4);
				} else {
					gc.setBackground(column == caretColumn ? textWidget.getBackground()
							: textWidget.getForeground());
					int pad = (averageCharWidth - 2) / 2;
					gc.fillRectangle(x + pad, clientArea.y + baseline, 2, 2);
				}
				x += averageCharWidth;
				gc.setBackground(textWidget.getBackground());
				gc.setForeground(textWidget.getForeground());
				column++;
			}
		}
	}

	public static final String ID = ObvivexEditor.class.getName();

	private static final Hashtable statements = new Hashtable();

	private static final Hashtable keywords = new Hashtable();

	private static final Hashtable guiwords = new Hashtable();

	static {
		// Only the presence of a key matters, so every value is the same placeholder.
		String EMPTY = ""; //$NON-NLS-1$
		int i;

		for (i = 0; i < CobolToken.tokDesc.length; i++) {
			if (CobolToken.isStat[i]) {
				statements.put(CobolToken.tokDesc[i], EMPTY);
			} else {
				keywords.put(CobolToken.tokDesc[i], EMPTY);
			}
		}

		// These two symbols are colored as statements although they are not in the token tables.
		statements.put("::", EMPTY); //$NON-NLS-1$
		statements.put(":>", EMPTY); //$NON-NLS-1$

		for (i = 0; i < GuiWords.guiWords.length; i++) {
			guiwords.put(GuiWords.guiWords[i], EMPTY);
		}
	}

	private static final String[] debugActionIds = new String[] {
			"com.obvivex.plugins.editor.actions.ContinueAction", //$NON-NLS-1$
			"com.obvivex.plugins.editor.actions.StepIntoAction", //$NON-NLS-1$
			"com.obvivex.plugins.editor.actions.StepOverAction", //$NON-NLS-1$
			"com.obvivex.plugins.editor.actions.StepOutParagraphAction", //$NON-NLS-1$
			"com.obvivex.plugins.editor.actions.StepOutProgramAction", //$NON-NLS-1$
			"com.obvivex.plugins.editor.actions.JumpToSelectedLineAction", //$NON-NLS-1$
			"com.obvivex.plugins.editor.actions.ToggleBreakpointAction", //$NON-NLS-1$
			"com.obvivex.plugins.editor.actions.ToggleWatchpointAction" //$NON-NLS-1$
	};

	/**
	 * Rebuilds the area background and redraws the ruler only when the horizontal scroll has
	 * changed or the widget was resized. Setting lastHorizontalPixel to -1 forces a rebuild on the
	 * next paint.
	 */
	private class TextPaintListener implements Listener {
		public void handleEvent(Event event) {
			StyledText styledText = getViewer().getTextWidget();
			int hPixel = styledText.getHorizontalPixel();
			if (hPixel != lastHorizontalPixel || event.type == SWT.Resize) {
				rebuildImage(styledText);
				if (horizontalRuler != null && horizontalRuler.isVisible()) {
					horizontalRuler.redraw();
				}
				// Updated after the rebuild, because paint() in the ruler reads this value for
				// column alignment.
				lastHorizontalPixel = hPixel;
			}
		}
	}

	/**
	 * A subclass of {@link org.eclipse.ui.texteditor.SourceViewerDecorationSupport} that
	 * keeps the preference store it is installed with.
	 */
	private static class MySourceViewerDecorationSupport extends
			SourceViewerDecorationSupport {
		IPreferenceStore store;

		public MySourceViewerDecorationSupport(ISourceViewer sourceViewer,
				IOverviewRuler overviewRuler, IAnnotationAccess annotationAccess,
				ISharedTextColors sharedTextColors) {
			super(sourceViewer, overviewRuler, annotationAccess, sharedTextColors);
		}

		public void install(IPreferenceStore store) {
			this.store = store;
			super.install(store);
		}
	}

	private Timer highlighterTimer = new Timer();

	private static final int highlightDelay = 300; // milliseconds

	private int lastHorizontalPixel = -1;

	private Vector<SourceFormatListener> sourceFormatListeners = new Vector<SourceFormatListener>();

	private MarginPainter[] ansiMarginPainters;

	private MarginPainter[] terminalMarginPainters;

	/**
	 * Source projection support.    
	 * (source folding)
	 */
	private ProjectionSupport projectionSupport;

	/**
	 * The action contributor of this editor.
	 */
	private ObvivexActionContributor actionContributor;

	private IProject project;

	private Position debugCurrentLine;

	private ProjectionAnnotationModel annotationModel;

	private Annotation[] oldAnnotations;

	private Hashtable copyAnnotations = new Hashtable();

	/**
	 * The Content Outline page.
	 */
	protected ContentOutlinePage outlinePage;

	/**
	 * The offset of the latest text edit of the document. Is set to -1 if no
	 * text edit has been made since the document has been opened.
	 */
	private int lastTextEventOffs = -1;

	int format;

	/**
	 * @see #setSourceFormatDefault()
	 * @see #setSourceFormatAnsi()
	 * @see #setSourceFormatTerminal()
	 */
	int editorFormat = 0;

	/**
	 * A subclass of {@link org.eclipse.jface.text.source.projection.ProjectionViewer}
	 * used as the source viewer of this editor.
	 */
	private ObvivexProjectionViewer viewer;

	private String inheritsClass;

	private String[] implementsClasses;

	private String progname = ""; //$NON-NLS-1$

	private boolean isFoldingEnabled = true;

	private boolean isReconcilingEnabled = true;

	private boolean isSourceFormatEnabled;

	private boolean isSyntaxHighlightingEnabled = true;

	private boolean isShowVerticalLinesEnabled;

	private IPropertyChangeListener ipropchangelist;

	private PropertyChangeListener formatchangelistener;

	private Image oldImage;

	private int lastMouseDownLine;

	private HorizontalRuler horizontalRuler;

	/**
	 * The name of the last fragment highlighted in the editor.
	 */
	private String lastSelectedFragment;

	/**
	 * The double click selector.
	 */
	private ObvivexDoubleClickSelector selector = new ObvivexDoubleClickSelector();

	/**
	 * Creates a new instance of a Cobol editor. A property change listener interface
	 * for handling property changes is defined.
	 * 
	 * @see {@link IPropertyChangeListener}
	 */
	public ObvivexEditor() {
		super();

		IPreferenceStore store = getPluginPreferenceStore();
		// Folding, reconciling and highlighting changes apply only to the active editor. Other
		// editors pick them up in setFocus.
		store.addPropertyChangeListener(ipropchangelist = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals("obvivex.folding.enabled")) { //$NON-NLS-1$
					if (isActiveEditor()) {
						isFoldingEnabled = Boolean.parseBoolean(event.getNewValue().toString());
						// TOGGLE flips projection, which assumes the viewer's projection state
						// still matches the old preference value.
						if (getViewer().canDoOperation(ProjectionViewer.TOGGLE)) {
							getViewer().doOperation(ProjectionViewer.TOGGLE);
						}
						if (isFoldingEnabled) {
							// Re-enabling folding must rebuild the annotations, because projection
							// was off while edits went on.
							restoreFoldingStructure();
						}
					}
				} else if (event.getProperty().equals("obvivex.reconciling.enabled")) { //$NON-NLS-1$
					if (isActiveEditor()) {
						isReconcilingEnabled = Boolean.parseBoolean(event.getNewValue().toString());
						if (isReconcilingEnabled) {
							doReconcile();
						}
					}
				} else if (event.getProperty().equals("obvivex.syntaxhighlighting.enabled")) { //$NON-NLS-1$
					if (isActiveEditor()) {
						isSyntaxHighlightingEnabled = Boolean.parseBoolean(event.getNewValue()
								.toString());
					}
				} else if (event.getProperty().equals("obvivex.sourceformat.enabled") //$NON-NLS-1$
				) {
					isSourceFormatEnabled = Boolean.parseBoolean(event.getNewValue().toString());
					// Setting -1 makes the next paint rebuild the area background with the new
					// setting.
					lastHorizontalPixel = -1;
				} else if (event.getProperty().equals("obvivex.syntaxcoloring.showareadelimiterlines")) { //$NON-NLS-1$
					isShowVerticalLinesEnabled = Boolean.parseBoolean(event.getNewValue().toString());
					if (getViewer() != null) {
						drawVerticalLines();
					}
					lastHorizontalPixel = -1;
				} else if (event.getProperty().equals("obvivex.tabwidth") //$NON-NLS-1$
				) {
					if (getViewer() != null) {
						getViewer().setIndentPrefixes(new String[] { getTabSpaces() },
								IDocument.DEFAULT_CONTENT_TYPE);
					}
				} else if (event.getProperty().equals("obvivex.showhruler")) { //$NON-NLS-1$
					// The new value is a Boolean from setValue, or a String when the preference
					// is set back to its default.
					setHorizontalRulerVisible(Boolean.valueOf(event.getNewValue().toString()));
				}
			}
		});
		// Registered for the editor's lifetime and removed in dispose.
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * Delegates to the method of the superclass.
	 */
	public boolean isInInsertMode() {
		return super.isInInsertMode();
	}

	/**
	 * Shows/hides the horizontal ruler depending on the argument value.
	 */
	void setHorizontalRulerVisible(boolean visible) {
		// Requires createPartControl to have run, since horizontalRuler is created there.
		horizontalRuler.setVisible(visible);
		GridData gd = (GridData) horizontalRuler.getLayoutData();
		gd.heightHint = visible ? horizontalRuler.heightHint : 0;
		horizontalRuler.getParent().layout();
	}

	/**
	 * Reconciles the active editor. 
	 * (see {@link org.eclipse.jface.text.reconciler.Reconciler}) -
	 * an object monitoring document changes, triggering re-partitioning 
	 * of the document and ensuring that only invalidated document regions 
	 * are re-partitioned.
	 */
	private void doReconcile() {
		getConfiguration().getReconciler(getViewer())
				.getReconcilingStrategy(IDocument.DEFAULT_CONTENT_TYPE).reconcile(null);
	}

	/**
	 * @return true if the active editor is this editor.
	 */
	private boolean isActiveEditor() {
		try {
			// Any failure, such as no active window or page, counts as not active.
			if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor() == this)
				return true;
			else
				return false;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * @return true if the submitted argument is a Cobol command.
	 */
	public static boolean isStatement(String s) {
		// Looks up the word in upper case, so case in the input does not matter.
		if (statements.get(s.toUpperCase()) != null)
			return true;
		else
			return false;
	}

	/**
	 * Sets the site of this part.
	 * @param site The site of this part.
	 */
	public void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
	}

	/**
	 * Gives focus to this editor. Folding, reconciling, source format areas,
	 * area delimiter lines and syntax highlighting are updated to match the
	 * user preferences.
	 */
	public void setFocus() {
		// Forces the next paint to rebuild the area background for this editor.
		lastHorizontalPixel = -1;
		super.setFocus();
		boolean b = ObvivexEditorPlugin.getBooleanFromStore("obvivex.folding.enabled"); //$NON-NLS-1$
		// Each setting is acted on only if it differs from the cached value, which catches changes
		// made while this editor was inactive.
		if (isFoldingEnabled != b) {
			isFoldingEnabled = b;
			if (getViewer().canDoOperation(ProjectionViewer.TOGGLE)) {
				getViewer().doOperation(ProjectionViewer.TOGGLE);
			}
			if (b) {
				restoreFoldingStructure();
			}
		}
		b = ObvivexEditorPlugin.getBooleanFromStore("obvivex.reconciling.enabled"); //$NON-NLS-1$
		if (isReconcilingEnabled != b) {
			isReconcilingEnabled = b;
			if (b) {
				doReconcile();
			}
		}
		b = ObvivexEditorPlugin.getBooleanFromStore("obvivex.sourceformat.enabled"); //$NON-NLS-1$
		if (isSourceFormatEnabled != b) {
			isSourceFormatEnabled = b;
			rebuildImage(getViewer().getTextWidget());
		}
		b = ObvivexEditorPlugin.getBooleanFromStore("obvivex.syntaxcoloring.showareadelimiterlines"); //$NON-NLS-1$
		if (isShowVerticalLinesEnabled != b) {
			isShowVerticalLinesEnabled = b;
			drawVerticalLines();
		}
		b = ObvivexEditorPlugin.getBooleanFromStore("obvivex.syntaxhighlighting.enabled"); //$NON-NLS-1$
		if (isSyntaxHighlightingEnabled != b) {
			isSyntaxHighlightingEnabled = b;
			redraw();
		}
	}

	/**
	 * Adds a copy annotation object on a given line.
	 * @param line
	 * @param annotation
	 */
	public void putCopyAnnotation(int line, CopyAnnotation annotation) {
		// Copy annotations are keyed by the 0-based document line. The model position is
		// zero-length at the line start.
		copyAnnotations.put(new Integer(line), annotation);
		try {
			IAnnotationModel model = getViewer().getAnnotationModel();
			if (model != null)
				model.addAnnotation(annotation, new Position(getViewer().getDocument()
						.getLineOffset(line)));
		} catch (BadLocationException ex) {
			PluginUtilities.log(ex);
		}
	}

	/**
	 * Retrieves the copy annotation object to the submitted line index.
	 * @param line
	 * @return the copy annotation object associated to a given line.
	 */
	public CopyAnnotation getCopyAnnotation(int line) {
		return (CopyAnnotation) copyAnnotations.get(new Integer(line));
	}

	/**
	 * Clears all copy annotations associated to this editor.
	 */
	public void clearCopyAnnotations() {
		// Each copy annotation is removed from the viewer model before the map is cleared. Without
		// a model, only the map is cleared.
		Enumeration en = copyAnnotations.elements();
		IAnnotationModel model = getViewer().getAnnotationModel();
		if (model != null) {
			while (en.hasMoreElements())
				model.removeAnnotation((Annotation) en.nextElement());
		}
		copyAnnotations.clear();
	}

	/**
	 * Retrieves the IProject object corresponding to this editor 
	 * (by means of the Eclipse framework).
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * Associates an IProject object to this editor.
	 */
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Returns the selection from the current text selection.
	 */
	public ISelection doGetSelection() {
		return super.doGetSelection();
	}

	/**
	 * @see #getSelection()
	 */
	public void doSetSelection(ISelection sel) {
		super.doSetSelection(sel);
	}

	/**
	 * Implementation of a Cobol syntax color parser 
	 * (see {@link org.eclipse.swt.custom.LineStyleListener}). It computes the
	 * style ranges of the line the event refers to.
	 */
	public void lineGetStyle(LineStyleEvent event) {
		event.styles = lineGetStyle(event.lineText, event.lineOffset, this, isSyntaxHighlightingEnabled);
	}

	/**
	 * Clips a token so its range never overlaps the previous one. lastTkEnd is the inclusive end
	 * of the last styled token, or -1 before the first. Example: lastTkEnd 9, token at 8 with
	 * length 5 gives diff -2, so the start moves to 10, the length drops to 3 and the token now
	 * ends at 12. If nothing is left after clipping, no range is added and lastTkEnd is returned
	 * unchanged.
	 */
	private static int addStyleRanges(Vector tmp, int offset, int tkOffs, int lastTkEnd,
			String word, ObvivexEditor activeEditor, Color fg, boolean isCurrentLine, boolean isError,
			boolean isWarning, ColorProvider cp) {
		int len = word.length();
		int diff = tkOffs - lastTkEnd - 1;
		if (diff < 0) {
			tkOffs -= diff;
			len += diff;
		}
		int tkEnd = tkOffs + len - 1;
		// A token wholly covered by earlier ranges ends before it starts and adds no range.
		if (tkEnd < tkOffs)
			return lastTkEnd;
		StyleRange sr;
		if (isCurrentLine) {
			tmp.addElement(sr = new StyleRange(offset + tkOffs, tkEnd - tkOffs + 1, cp
					.getColor(cp.CURRENT_LINE_FRG), null));
		} else {
			tmp.addElement(sr = new StyleRange(offset + tkOffs, word.length(), fg, null));
		}
		if (isError || isWarning) {
			sr.underline = true;
			sr.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
			// Errors are underlined in red and warnings in amber. When both are set for the line,
			// error wins.
			sr.underlineColor = cp.getColor(isError ? new RGB(255, 0, 0) : new RGB(244, 200, 45));
		}
		// Every occurrence of the last highlighted fragment name gets the member highlight
		// background, matched without regard to case.
		if (activeEditor != null && activeEditor.lastSelectedFragment != null) {
			if (word.equalsIgnoreCase(activeEditor.lastSelectedFragment)) {
				sr.background = cp.getColor(JFaceResources.getColorRegistry().getRGB(
						"com.obvivex.plugins.editor.memberHighlight.Background"));
			}
		}
		return tkEnd;
	}

	/**
	 * Computes syntax highlighting, enabled or not according to the plugin
	 * preference.
	 * @param text The text to highlight.
	 * @param offs The offset position within the text to highlight from.
	 * @param activeEditor The editor showing the text, or null.
	 * @return The array of style ranges for the submitted text.
	 */
	public static StyleRange[] lineGetStyle(String text, int offs, ObvivexEditor activeEditor) {
		return lineGetStyle(text, offs, activeEditor, ObvivexEditorPlugin.getDefault()
				.isSyntaxHighlightingEnabled());
	}

	/**
	 * Turns a character index into a visual column by widening each tab before it to the
	 * preference tab width. Example: tab width 4, text "\tX" and offs 1 give 4. offs must not
	 * exceed txt.length().
	 */
	private static int getRealOffset(int offs, String txt) {
		int tabWidth = ObvivexEditorPlugin.getDefault().getTabWidth();
		int origOffs = offs;
		for (int i = 0; i < origOffs; i++) {
			if (txt.charAt(i) == '\t') {
				offs += tabWidth - 1;
			}
		}
		return offs;
	}

	/**
	 * Computes syntax highlighting.
	 * @param text The text to highlight.
	 * @param offs The offset position within the text to highlight from.
	 * @param activeEditor The editor showing the text, or null.
	 * @param shEnabled If false no highlighting is done.
	 * @return The array of style ranges for the submitted text.
	 */
	public static StyleRange[] lineGetStyle(String text, int offs, ObvivexEditor activeEditor,
			boolean shEnabled) {
		// Error and warning state belong to the whole line. Any marker annotation overlapping the
		// line sets it for every token on that line.
		Vector tmp = new Vector();
		Position pos = new Position(offs, text.length());
		boolean isCurrentLine = false;
		boolean isError = false;
		boolean isWarn = false;
		if (activeEditor != null) {
			isCurrentLine = activeEditor.debugCurrentLine != null
					&& activeEditor.debugCurrentLine.getOffset() == offs;
			IAnnotationModel am = activeEditor.getViewer().getAnnotationModel();
			if (am != null) {
				for (Iterator it = am.getAnnotationIterator(); it.hasNext();) {
					Annotation a = (Annotation) it.next();
					if (a instanceof SimpleMarkerAnnotation) {
						Position p = am.getPosition(a);
						if (p != null && p.overlapsWith(pos.offset, pos.length)) {
							IMarker marker = ((SimpleMarkerAnnotation) a).getMarker();
							int severity = marker.getAttribute(IMarker.SEVERITY, 0);
							if (severity == IMarker.SEVERITY_ERROR) {
								isError = true;
							} else if (severity == IMarker.SEVERITY_WARNING) {
								isWarn = true;
							}
						}
					}
				}
			}
		}
		ColorProvider cProvider = ObvivexEditorPlugin.getDefault().getColorProvider();
		int textLen = text.length();
		// Starts at -1 so a token at offset 0 is never clipped by addStyleRanges.
		int lastTkEnd = -1;
		if (shEnabled) {
			// The tokenizer returns separators as tokens as well, so whitespace and punctuation
			// come through here and are styled with a null foreground.
			TokenList tl = PreProcessor.tokenizer(new StringBuffer(text), '.', true, null);
			// Stays true until the first token that is not blank. A number is shown as a level
			// number only while this is true.
			boolean firstToken = true;
			int format = activeEditor != null ? activeEditor.getFormat() : 0;
			tokens: for (Token tk = tl.getFirstWithSep(); tk != null; tk = tl.getNextWithSep()) {
				switch (tk.getToknum()) {
				// figurative constants
				case 508:
				case 509:
				case 565:
				case 566:
				case 589:
				case 590:
				case 649:
				case 650:
				case 724:
				case 725:
				case 835:
				case 837:
				case 838:
					lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
							activeEditor, cProvider.getColor(cProvider.FIGURATIVE_CONST_FRG), isCurrentLine,
							isError, isWarn, cProvider);
					firstToken = false;
					break;
				case 10017:
					lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
							activeEditor, cProvider.getColor(cProvider.NUMERIC_CONST_FRG),
							isCurrentLine, isError, isWarn, cProvider);
					firstToken = false;
					break;
				case 10001:
					lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
							activeEditor, cProvider.getColor(cProvider.STRING_CONST_FRG), isCurrentLine,
							isError, isWarn, cProvider);
					firstToken = false;
					break;
				case 10005:
					lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
							activeEditor, cProvider.getColor(cProvider.COMMENTS_FRG), isCurrentLine,
							isError, isWarn, cProvider);
					break;
				case 10016:
					// test to check whether the submitted text is a line comment     
					if (tk.getWord().startsWith("*>") || tk.getWord().startsWith("|")) { // $NON-NLS-1$ $NON-NLS-2$      
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, cProvider.getColor(cProvider.COMMENTS_FRG), isCurrentLine,
								isError, isWarn, cProvider);
						firstToken = false;
					} else {
						// Whitespace separators must not end the first-token state, or an indented
						// level number would be colored as a plain number.
						if (tk.getWord().trim().length() > 0)
							firstToken = false;
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, null, isCurrentLine, isError, isWarn, cProvider);
					}
					break;
				case 10002:
					// The same digits are colored as a level number only at the start of a line,
					// and as a numeric constant anywhere else.
					if (firstToken && isLevelNumber(tk.getWord())) {
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, cProvider.getColor(cProvider.LEVEL_NUMBER_FRG),
								isCurrentLine, isError, isWarn, cProvider);
					} else {
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, cProvider.getColor(cProvider.NUMERIC_CONST_FRG),
								isCurrentLine, isError, isWarn, cProvider);
					}
					firstToken = false;
					break;
				default:
					// a '*' in the indicator area makes the rest of the line a comment
					if (tk.getToknum() == 42
							&& ((format == 1 && getRealOffset(tk.getOffset(),
									text) == 6) || (format == 2 && tk
									.getOffset() == 0))) {
						// The rest of the line from the '*' onward becomes one comment range.
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, text.substring(tk
								.getOffset(), textLen), activeEditor, cProvider
								.getColor(cProvider.COMMENTS_FRG), isCurrentLine, isError, isWarn,
								cProvider);
						// Leaves the token loop because everything after the indicator is already
						// styled.
						break tokens;
					} else if (tk.getToknum() == 42) {
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, null, isCurrentLine, isError, isWarn, cProvider);
					} else if (statements.get(tk.getWord().toUpperCase()) != null) {
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, cProvider.getColor(cProvider.STATEMENTS_FRG),
								isCurrentLine, isError, isWarn, cProvider);
					} else if (keywords.get(tk.getWord().toUpperCase()) != null
							|| guiwords.get(tk.getWord().toUpperCase()) != null) {
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, cProvider.getColor(cProvider.KEYWORDS_FRG), isCurrentLine,
								isError, isWarn, cProvider);
					} else {
						lastTkEnd = addStyleRanges(tmp, offs, tk.getOffset(), lastTkEnd, tk.getWord(),
								activeEditor, null, isCurrentLine, isError, isWarn, cProvider);
					}
					firstToken = false;
				}
			}
		} else {
			// With highlighting off, the whole line is one unstyled range that still carries the
			// current-line, error and warning decorations.
			lastTkEnd = addStyleRanges(tmp, offs, 0, lastTkEnd, text, activeEditor, null, isCurrentLine,
					isError, isWarn, cProvider);
		}
		StyleRange[] result = new StyleRange[tmp.size()];
		tmp.toArray(result);
		return result;
	}

	/**
	 * Initializes the action objects for the items in the Workbench menu bar and tool bar.
	 * 
	 */
	protected void createActions() {
		super.createActions();
		
		// set up code completion action
		IAction a = new TextOperationAction(VresourceBundle.getBundle(), "codeCompletition.", this, ISourceViewer.CONTENTASSIST_PROPOSALS); //$NON-NLS-1$        
		a.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("CodeCompletitionAction", a); //$NON-NLS-1$                

		a = new ToggleFoldingAction(VresourceBundle.getBundle(), "enableFoldingAction.", this);//$NON-NLS-1$
		a.setActionDefinitionId(org.eclipse.ui.editors.text.IFoldingCommandIds.FOLDING_TOGGLE);
		setAction("EnableFolding", a);//$NON-NLS-1$        

		a = new ToggleReconcilingAction(VresourceBundle.getBundle(),
				"enableReconcilingAction.", this); //$NON-NLS-1$
		setAction("com.obvivex.plugins.editor.actions.ToggleReconcilingAction", a); //$NON-NLS-1$

		a = new ExpandTabsToSpacesAction(VresourceBundle.getBundle(),
				"expandTabsToSpacesAction.", this); //$NON-NLS-1$
		setAction("com.obvivex.plugins.editor.actions.ExpandTabsToSpacesAction", a); //$NON-NLS-1$

		a = new ContinueAction();
		setAction("com.obvivex.plugins.editor.actions.ContinueAction", a); //$NON-NLS-1$

		a = new StepIntoAction();
		setAction("com.obvivex.plugins.editor.actions.StepIntoAction", a); //$NON-NLS-1$

		a = new StepOverAction();
		setAction("com.obvivex.plugins.editor.actions.StepOverAction", a); //$NON-NLS-1$

		a = new StepOutParagraphAction();
		setAction("com.obvivex.plugins.editor.actions.StepOutParagraphAction", a); //$NON-NLS-1$

		a = new StepOutProgramAction();
		setAction("com.obvivex.plugins.editor.actions.StepOutProgramAction", a); //$NON-NLS-1$

		a = new JumpToSelectedLineAction(this);
		setAction("com.obvivex.plugins.editor.actions.JumpToSelectedLineAction", a); //$NON-NLS-1$

		a = new ToggleBreakpointAction(this);
		setAction("com.obvivex.plugins.editor.actions.ToggleBreakpointAction", a); //$NON-NLS-1$

		a = new ToggleWatchpointAction(this);
		setAction("com.obvivex.plugins.editor.actions.ToggleWatchpointAction", a); //$NON-NLS-1$

		final DisplayVariableEditorAction dvea = new DisplayVariableEditorAction(this);
		setAction("com.obvivex.plugins.editor.actions.DisplayVariableEditorAction", dvea); //$NON-NLS-1$
		// F4 opens the variable editor for the selected variable
		getViewer().getTextWidget().addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.F4) {
					String selectionText = getViewer().getTextWidget()
							.getSelectionText();
					IsFragment fr = findSelectedFragment(selectionText);
					if (fr == null && lastSelectedFragment != null) {
						fr = findSelectedFragment(lastSelectedFragment);
					}
					if (fr instanceof VarDecl) {
						dvea.setSelection((VarDecl) fr);
						dvea.run();
					}
				}
			}
		});
		
		final OpenDeclarationAction oda = new OpenDeclarationAction(this);
		setAction("com.obvivex.plugins.editor.actions.OpenDeclarationAction", oda); //$NON-NLS-1$		
		
		// F3 opens the declaration of the selected fragment
		getViewer().getTextWidget().addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.F3) {
					String selectionText = getViewer().getTextWidget()
							.getSelectionText();
					IsFragment fr = findSelectedFragment(selectionText);
					if (fr == null && lastSelectedFragment != null) {
						fr = findSelectedFragment(lastSelectedFragment);
					}
					if (fr != null) {
						oda.setSelection(fr);
						oda.run();
					}
				}
			}
		});
		
		// MouseListener to set the lastMouseDownline and to do highlighting
		getViewer().getTextWidget().addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Recorded for every mouse button so ruler and debug actions can find the clicked
				// line. Only a left click schedules a highlight.
				lastMouseDownLine = getViewer().getTextWidget().getLineIndex(e.y);
				if (e.button == 1) {
					// purge() only removes tasks that were already cancelled. Tasks still pending
					// run anyway, so fast clicks can trigger more than one highlight after the 300
					// ms delay.
					highlighterTimer.purge();
					highlighterTimer.schedule(new HighlighterTask(), highlightDelay);
				}
			}
		});

		// caret listener to do highlighting
		getViewer().getTextWidget().addCaretListener(new CaretListener() {
			public void caretMoved(CaretEvent event) {
				highlighterTimer.purge();
				highlighterTimer.schedule(new HighlighterTask(), highlightDelay);

				if (horizontalRuler != null) {
					horizontalRuler.redraw();
				}
			}
		});

	}

	/**
	 * Highlights the currently selected fragment by marking the variable in editor and
	 * by redrawing the editor.  
	 */
	void highlightSelectedFragment() {
		// The fragment name is the word under the caret. lastSelectedFragment changes only when
		// that word names a known fragment, so clicking elsewhere keeps the old highlight.
		selector.init(getViewer(), getViewer().widgetOffset2ModelOffset(getViewer().getTextWidget().getCaretOffset()));
		if (selector.matchWord()) {
			// The matcher's start is the character before the word.
			int start = selector.getStartPosition() + 1;
			int length = selector.getEndPosition() - start;
			if (length > 0) {
				try {
					String text = getViewer().getDocument().get(start, length).trim();
					IsFragment fr = findSelectedFragment(text);
					if (fr != null) {
						lastSelectedFragment = text;
						redraw();
					}
				} catch (BadLocationException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Inserts the item after the item with the given id.
	 * If the id is not found, the item is added to the end of the menu. 
	 * 
	 * @param menu
	 *            the menu manager
	 * @param id
	 *            the id of the item to insert after
	 * @param i
	 *            the item to insert
	 */
	protected void insertAfter(IMenuManager menu, String id, IContributionItem i) {
		try {
			// menu.insertAfter throws IllegalArgumentException when id is missing, and the item is
			// then added at the end.
			menu.insertAfter(id, i);
		} catch (IllegalArgumentException ex) {
			menu.add(i);
		}
	}

	/**
	 * Sets up a menu with its actions.
	 * 
	 * @param menu Defines the content for the menu bar/tool bar.
	 */
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		String debugGroupMarkerName = "debug"; //$NON-NLS-1$
		GroupMarker debugGroupMarker = new GroupMarker(debugGroupMarkerName);

		// Debug actions go in a group placed after "paste". Each action is updated so its enabled
		// state matches the current debug state.
		insertAfter(menu, "paste", debugGroupMarker); //$NON-NLS-1$
		menu.appendToGroup(debugGroupMarkerName, new Separator());
		for (int i = 0; i < debugActionIds.length; i++) {
			Action a = (Action) getAction(debugActionIds[i]);
			menu.appendToGroup(debugGroupMarkerName, a);
			if (a instanceof IUpdate) {
				((IUpdate) a).update();
			}
		}
		String selectionText = getViewer().getTextWidget().getSelectionText();
		IsFragment fr = findSelectedFragment(selectionText);
		if (fr == null && lastSelectedFragment != null) {
			fr = findSelectedFragment(lastSelectedFragment);
		}
		if (fr != null) {
			if (fr instanceof VarDecl) {
				// The variable editor is offered only while the selected debug thread is
				// suspended.
				ObvivexThread selThread = ObvivexDebugTarget.getSelectedThread();
				if (selThread != null && selThread.isSuspended()) {
					DisplayVariableEditorAction dvea = (DisplayVariableEditorAction) getAction("com.obvivex.plugins.editor.actions.DisplayVariableEditorAction"); //$NON-NLS-1$
					dvea.setSelection((VarDecl) fr);
					menu.add(dvea);
				}
			}
			OpenDeclarationAction oda = (OpenDeclarationAction) getAction("com.obvivex.plugins.editor.actions.OpenDeclarationAction"); //$NON-NLS-1$
			oda.setSelection(fr);
			menu.add(oda);
		}
		
		addAction(menu, "CodeCompletitionAction"); //$NON-NLS-1$
		
		// add Source actions
    	MenuManager source = new MenuManager("Source"); // $NON-NLS-1$
		FormatTextAction fta = new CapitalizeAction();
		// Passing this editor directly binds the actions without an action bar. The
		// selectionChanged call refreshes their enabled state.
		fta.setActiveEditor(null, this);
		fta.selectionChanged(fta, null);
		source.add(fta);
		fta = new UpperCaseAction();
		fta.setActiveEditor(null, this);
		fta.selectionChanged(fta, null);
		source.add(fta);
		fta = new LowerCaseAction();
		fta.setActiveEditor(null, this);
		fta.selectionChanged(fta, null);
		source.add(fta);
		CorrectIndentationAction cia = new CorrectIndentationAction();
		cia.setActiveEditor(null, this);
		cia.selectionChanged(cia, null);
		source.add(cia);
		MenuManager format = new MenuManager("Format"); //$NON-NLS-1$
		source.add(format);
		
		Action a = new Action("Default", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
    		public void run() {
    			setSourceFormatDefault();
    		}
    	};
    	// Radio state reflects the editor-level override, not the format from the file or project.
    	if (editorFormat == 0)
    		a.setChecked(true);
    	format.add(a);
    	
    	a = new Action("ANSI", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
    		public void run() {
    			setSourceFormatAnsi();
    		}
    	};
    	if (editorFormat == 1)
    		a.setChecked(true);
    	format.add(a);
    	
    	a = new Action("Terminal", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
    		public void run() {
    			setSourceFormatTerminal();
    		}
    	};
    	if (editorFormat == 2)
    		a.setChecked(true);
    	format.add(a);

		menu.add(source);
	}

	/**
	 * Finds the selected fragment within the program fragment.
	 * 
	 * @param selectionText The text of the selection.
	 * 
	 * @return The matching fragment or <code>null</code> if none is found.
	 */
	public IsFragment findSelectedFragment(String selectionText) {
		// Needs the outline page to be a ObvivexOutlinePage. Variable names are tried first, then
		// paragraph names without regard to case.
		IsFragment rootFragment = ((ObvivexOutlinePage) getOutlinePage()).getInput();
		IsFragment fr = null;
		if (rootFragment != null) {
			if ((fr = rootFragment.getVarDecl(selectionText)) == null) {
				IsFragment[] paragraphs = rootFragment.getParagraphs(false);
				for (int i = 0; i < paragraphs.length && fr == null; i++) {
					if (paragraphs[i].getName().equalsIgnoreCase(selectionText)) {
						fr = paragraphs[i];
					}
				}
			}
		}
		return fr;
	}

	public void dispose() {
		// Listeners are detached before super.dispose so no late event reaches a disposed widget.
		DebugPlugin.getDefault().removeDebugEventListener(this);
		highlighterTimer.cancel();
		IEditorInput input = getEditorInput();
		if (input instanceof FileEditorInput) {
			PluginUtilities.removePropertyChangeListener(((FileEditorInput) input).getFile(),
					formatchangelistener);
		}
		if (project != null && formatchangelistener != null) {
			PluginUtilities.removePropertyChangeListener(project, formatchangelistener);
		}
		if (ipropchangelist != null) {
			getPluginPreferenceStore().removePropertyChangeListener(ipropchangelist);
		}
		if (getOutlinePage() instanceof ObvivexOutlinePage) {
			((ObvivexOutlinePage) getOutlinePage()).setInput(null);
		}
		oldAnnotations = null;
		copyAnnotations.clear();
		// Frees the native image that rebuildImage last set.
		if (oldImage != null) {
			oldImage.dispose();
		}
		super.dispose();
	}

	public ContentOutlinePage getOutlinePage() {
		if (outlinePage == null) {
			outlinePage = new ObvivexOutlinePage(this);
		}
		return outlinePage;
	}

	/**
	 * Gets the last selected fragment.
	 * 
	 * @return The last selected fragment.
	 */
	public String getLastSelectedFragment() {
		return lastSelectedFragment;
	}

	public Object getAdapter(Class required) {
		if (required == IShowInSource.class) {
			FileEditorInput input = getFileEditorInput();
			if (input != null) {
				// The IShowInSource adapter shows the underlying file. Inside a multi-page editor
				// with no file input, the request is passed to the parent editor.
				return new IShowInSource() {
					public ShowInContext getShowInContext() {
						return new ShowInContext(input.getFile(), new StructuredSelection(input
								.getFile()));
					}
				};
			}
			IEditorSite site;
			if ((site = getEditorSite()) instanceof MultiPageEditorSite) {
				MultiPageEditorSite mpSite = (MultiPageEditorSite) site;
				return mpSite.getMultiPageEditor().getAdapter(required);
			}
			return null;
		}
		if (IContentOutlinePage.class.equals(required)) {
			return getOutlinePage();
		}
		// Projection support gets a chance to supply adapters before the text editor defaults.
		if (projectionSupport != null) {
			Object adapter = projectionSupport.getAdapter(getSourceViewer(), required);
			if (adapter != null) {
				return adapter;
			}
		}
		if (required == ITextOperationTarget.class) {
			return super.getAdapter(required);
		}
		return super.getAdapter(required);
	}

	protected void initializeEditor() {
		super.initializeEditor();
		// The configuration is set here because the source viewer is created with it later.
		initializeConfiguration();
	}

	/**
	 * Provides the line in the document where last mouse down has occurred.
	 * 
	 * @return The document line index.
	 */
	public int getLastMouseDownLine() {
		return lastMouseDownLine;
	}

	protected void initializeConfiguration() {
		setSourceViewerConfiguration(new ObvivexSourceViewerConfiguration(this));
	}

	/**
	 * Returns the source viewer configuration of this editor.
	 * @return The source viewer configuration object.
	 */
	public ObvivexSourceViewerConfiguration getConfiguration() {
		return (ObvivexSourceViewerConfiguration) super.getSourceViewerConfiguration();
	}

	/** 
	 * Reads if file folding is enabled.
	 */
	public boolean isFoldingEnabled() {
		return isFoldingEnabled;
	}

	/** 
	 * Reads if reconciling is enabled.
	 */
	public boolean isReconcilingEnabled() {
		return isReconcilingEnabled;
	}

	/** 
	 * Reads if the source format areas are colored.
	 */
	public boolean isSourceFormatEnabled() {
		return isSourceFormatEnabled;
	}

	/** 
	 * Reads if the area delimiter lines are shown.
	 */
	public boolean isShowVerticalLinesEnabled() {
		return isShowVerticalLinesEnabled;
	}

	/** 
	 * Reads if syntax highlighting is enabled.
	 */
	public boolean isSyntaxHighlightingEnabled() {
		return isSyntaxHighlightingEnabled;
	}

	protected void rulerContextMenuAboutToShow(IMenuManager menu) {
		super.rulerContextMenuAboutToShow(menu);
		IAction action = getAction("RulerClick"); //$NON-NLS-1$

		if (action != null)
			menu.add(action);

		action = getAction("EnableFolding");//$NON-NLS-1$		
		IPreferenceStore store = getPluginPreferenceStore();
		if (action != null) {
			action.setChecked(isFoldingEnabled);
			menu.add(action);
		}

		action = getAction("com.obvivex.plugins.editor.actions.ToggleReconcilingAction"); //$NON-NLS-1$
		if (action != null) {
			boolean b = store.getBoolean("obvivex.reconciling.enabled"); //$NON-NLS-1$
			action.setChecked(b);
			menu.add(action);
		}

		action = getAction("com.obvivex.plugins.editor.actions.ExpandTabsToSpacesAction"); //$NON-NLS-1$
		if (action != null) {
			menu.add(action);
		}
	}

	/**
	 * Creates the decoration support on first use, keeping a reference to
	 * the preference store it is installed with.
	 * @return The MySourceViewerDecorationSupport implementation.
	 */
	protected SourceViewerDecorationSupport getSourceViewerDecorationSupport(
			ISourceViewer viewer) {

		// Created once and reused. MySourceViewerDecorationSupport keeps the store that the
		// background listener reads.
		if (fSourceViewerDecorationSupport == null) {
			fSourceViewerDecorationSupport = new MySourceViewerDecorationSupport(viewer,
					getOverviewRuler(), getAnnotationAccess(), getSharedColors());
			configureSourceViewerDecorationSupport(fSourceViewerDecorationSupport);
		}

		return fSourceViewerDecorationSupport;
	}

	/**
	 * Creates the source viewer to be used by this editor, together with the
	 * line style and line background support and the area delimiter painters.
	 * 
	 * @return A suitable source viewer created to handle projection functionality.
	 */
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		// Annotation access and the overview ruler must be created before the viewer, because the
		// viewer constructor takes the ruler.
		fAnnotationAccess = createAnnotationAccess();
		fOverviewRuler = createOverviewRuler(getSharedColors());
		viewer = new ObvivexProjectionViewer(this, parent, ruler, getOverviewRuler(),
				isOverviewRulerVisible(), styles);
		// Remembers where the last edit happened. getCurrFragment uses this offset, and -1 means
		// no edit yet.
		viewer.addTextListener(new ITextListener() {
			public void textChanged(TextEvent event) {
				lastTextEventOffs = event.getOffset();
			}
		});
		// The decoration support must exist before the line background listener below casts it to
		// read its stored preference store.
		getSourceViewerDecorationSupport(viewer);
		viewer.getTextWidget().addLineStyleListener(this);
		viewer.addMyLineBackgroundListener(new LineBackgroundListener() {
			private boolean hasMultiLineSelection(StyledText textWidget) {
				Point selection = textWidget.getSelection();
				try {
					int startLine = textWidget.getLineAtOffset(selection.x);
					int endLine = textWidget.getLineAtOffset(selection.y);
					if (startLine != endLine) {
						return true;
					}
				} catch (IllegalArgumentException e) {
					// An offset the widget rejects is treated as having no multi-line selection.
					return false;
				}
				return false;
			}

			// The debug current line takes priority over the caret-line color.
			public void lineGetBackground(LineBackgroundEvent event) {
				Position pos = new Position(event.lineOffset);
				boolean isCurrentLine = debugCurrentLine != null && debugCurrentLine.equals(pos);
				if (isCurrentLine) {
					ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
					event.lineBackground = cp.getColor(cp.CURRENT_LINE_BKG);
				} else {
					int caret = viewer.getTextWidget().getCaretOffset();
					int length = event.lineText.length();
					// The caret-line color is applied only when the selection does not span lines,
					// so a multi-line selection is not hidden behind it.
					if (event.lineOffset <= caret && caret <= event.lineOffset + length) {
						if (!hasMultiLineSelection(viewer.getTextWidget())) {
							ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
							IPreferenceStore store = ((MySourceViewerDecorationSupport) fSourceViewerDecorationSupport).store;
							ObvivexEditorPlugin.getDefault().getPreferenceStore();
							RGB rgb = PreferenceConverter.getColor(store, "currentLineColor");
							event.lineBackground = cp.getColor(rgb);
						}
					}
				}
			}
		});

		viewer.getTextWidget().addListener(SWT.Paint, getTextPaintListener());
		viewer.getTextWidget().addListener(SWT.Resize, getTextPaintListener());

		// for Ansi format
		ansiMarginPainters = new MarginPainter[5];
		ansiMarginPainters[0] = new MarginPainter(viewer);
		ansiMarginPainters[0].setMarginRulerColumn(6);
		ansiMarginPainters[1] = new MarginPainter(viewer);
		ansiMarginPainters[1].setMarginRulerColumn(7);
		ansiMarginPainters[2] = new MarginPainter(viewer);
		ansiMarginPainters[2].setMarginRulerColumn(11);
		ansiMarginPainters[3] = new MarginPainter(viewer);
		ansiMarginPainters[3].setMarginRulerColumn(72);
		ansiMarginPainters[4] = new MarginPainter(viewer);
		ansiMarginPainters[4].setMarginRulerColumn(80);

		// for Terminal format
		terminalMarginPainters = new MarginPainter[2];
		terminalMarginPainters[0] = new MarginPainter(viewer);
		terminalMarginPainters[0].setMarginRulerColumn(1);
		terminalMarginPainters[1] = new MarginPainter(viewer);
		terminalMarginPainters[1].setMarginRulerColumn(5);
		return viewer;
	}

	private TextPaintListener getTextPaintListener() {
		if (textPaintListener == null) {
			textPaintListener = new TextPaintListener();
		}
		return textPaintListener;
	}

	private TextPaintListener textPaintListener;

	/**
	 * Redraws the area delimiter lines and the background of the source
	 * format areas.
	 */
	public void refreshEditor() {
		// Format listeners can call this after the widget is disposed.
		if (getViewer().getTextWidget().isDisposed()) {
			return;
		}
		drawVerticalLines();
		rebuildImage(viewer.getTextWidget());
	}

	/**
	 * Painters for formats that are not active are switched off, so changing format never leaves
	 * lines from the previous format.
	 */
	private void drawVerticalLines() {
		if (getFormat() == 1 && isShowVerticalLinesEnabled) {
			ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
			for (int i = 0; i < ansiMarginPainters.length; i++) {
				ansiMarginPainters[i].initialize();
				ansiMarginPainters[i].setMarginRulerColor(cp
						.getColor(cp.DELIMITER_AREA_FRG));
				ansiMarginPainters[i].paint(8);
			}
		} else {
			for (int i = 0; i < ansiMarginPainters.length; i++) {
				ansiMarginPainters[i].deactivate(false);
			}
		}
		if (getFormat() == 2 && isShowVerticalLinesEnabled) {
			ColorProvider cp = ObvivexEditorPlugin.getDefault().getColorProvider();
			for (int i = 0; i < terminalMarginPainters.length; i++) {
				terminalMarginPainters[i].initialize();
				terminalMarginPainters[i].setMarginRulerColor(cp
						.getColor(cp.DELIMITER_AREA_FRG));
				terminalMarginPainters[i].paint(8);
			}
		} else {
			for (int i = 0; i < terminalMarginPainters.length; i++) {
				terminalMarginPainters[i].deactivate(false);
			}
		}
	}

	/**
	 * The background is a one-pixel-high image tiled down the widget, with area bands shifted left
	 * by the scroll offset. Example: char width 8 and no scroll give ANSI bands of 0-48 sequence,
	 * 48-56 indicator, 56-88 area A, 88-576 area B and 576-640 identification.
	 */
	private void rebuildImage(StyledText styledText) {
		if (styledText == null)
			return;
		Image newImage = null;
		int format = getFormat();
		if (format == 1
				|| format == 2) {
			if (isSourceFormatEnabled) {
				Rectangle rect = styledText.getClientArea();
				int hPx = styledText.getHorizontalPixel();
				// The width is at least 1 because SWT rejects a zero-sized image when the client
				// area is empty.
				newImage = new Image(styledText.getDisplay(), Math.max(rect.width, 1), 1);
				GC gc = new GC(newImage);
				gc.setFont(styledText.getFont());

				int charWidth = gc.getFontMetrics().getAverageCharWidth();

				Color oldBg = gc.getBackground();
				Color oldFg = gc.getForeground();

				ColorProvider cProvider = ObvivexEditorPlugin.getDefault().getColorProvider();

				if (format == 1) {
					// A band is skipped once it is scrolled fully out of view. Bands that are
					// partly visible lose the hidden part of their width.
					if (hPx < charWidth * 6) { // sequence number area
						gc.setBackground(cProvider.getColor(cProvider.SEQ_NUM_BKG));
						gc.fillRectangle(rect.x, rect.y, charWidth * 6 - hPx, 1);
					}
					if (hPx < charWidth * 7) { // indicator area
						gc.setBackground(cProvider.getColor(cProvider.IND_AREA_BKG));
						gc.fillRectangle(rect.x + (charWidth * 6) - hPx, rect.y, charWidth
								- Math.max(0, hPx - (charWidth * 6)), 1);
					}
					if (hPx < charWidth * 11) { // area A
						gc.setBackground(cProvider.getColor(cProvider.AREA_A_BKG));
						gc.fillRectangle(rect.x + (charWidth * 7) - hPx, rect.y, charWidth * 4
								- Math.max(0, hPx - (charWidth * 7)), 1);
					}
					if (hPx < charWidth * 72) { // area B
						gc.setBackground(cProvider.getColor(cProvider.AREA_B_BKG));
						gc.fillRectangle(rect.x + (charWidth * 11) - hPx, rect.y, charWidth * 61
								- Math.max(0, hPx - (charWidth * 11)), 1);
					}
					if (hPx < charWidth * 80) { // identification area
						gc.setBackground(cProvider.getColor(cProvider.IDEN_AREA_BKG));
						gc.fillRectangle(rect.x + (charWidth * 72) - hPx, rect.y, charWidth * 8
								- Math.max(0, hPx - (charWidth * 72)), rect.height);
					}
				} else if (format == 2) {
					if (hPx < charWidth * 1) { // indicator area
						gc.setBackground(cProvider.getColor(cProvider.IND_AREA_BKG));
						gc.fillRectangle(rect.x, rect.y, charWidth - hPx, 1);
					}
					if (hPx < charWidth * 5) { // area A
						gc.setBackground(cProvider.getColor(cProvider.AREA_A_BKG));
						gc.fillRectangle(rect.x + charWidth - hPx, rect.y, charWidth * 4
								- Math.max(0, hPx - charWidth), 1);
					}
					// Area B in Terminal format always runs to the right edge of the client area.
					gc.setBackground(cProvider.getColor(cProvider.AREA_B_BKG)); // area B
					gc.fillRectangle(rect.x + charWidth * 5 - hPx, rect.y, rect.width - rect.x
							- charWidth * 5 + hPx, 1);
				}

				gc.setBackground(oldBg);
				gc.setForeground(oldFg);

				gc.dispose();
			}
		}
		// In the default format, or with area coloring off, newImage stays null and this clears
		// the background image.
		styledText.setBackgroundImage(newImage);
		// The previous image is disposed only after it has been replaced, so the widget never
		// holds a disposed image.
		if (oldImage != null) {
			oldImage.dispose();
		}
		oldImage = newImage;
	}

	public IVerticalRuler getVRuler() {
		return super.getVerticalRuler();
	}

	/**
	 * Creates the controls of this editor: the horizontal ruler above the
	 * text viewer, and the projection support.
	 */
	public void createPartControl(Composite parent) {
		// The ruler and the text are stacked in a grid with no margins, so the ruler's first
		// column lines up with the text's left edge.
		Composite cmp = new Composite(parent, 0);
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
		cmp.setLayout(gl);

		horizontalRuler = new HorizontalRuler(cmp, 0);
		boolean visible = ObvivexEditorPlugin.getBooleanFromStore("obvivex.showhruler");
		horizontalRuler.setVisible(visible);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// A height of 0 makes the grid give the hidden ruler no space; setVisible alone would
		// leave a gap.
		gd.heightHint = visible ? horizontalRuler.heightHint : 0;
		horizontalRuler.setLayoutData(gd);

		Composite body = new Composite(cmp, 0);
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		body.setLayout(new FillLayout());

		// The text viewer is created inside body. The viewer field is set only after this call,
		// and projection support needs it.
		super.createPartControl(body);

		projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.error"); //$NON-NLS-1$
		projectionSupport.addSummarizableAnnotationType("org.eclipse.ui.workbench.texteditor.warning"); //$NON-NLS-1$
		projectionSupport.setHoverControlCreator(new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell shell) {
				return new ObvivexInformationControl(shell);
			}
		});
		projectionSupport.install();
		// Enables projection, since a ProjectionViewer starts with folding off.
		viewer.doOperation(ProjectionViewer.TOGGLE);
		annotationModel = viewer.getProjectionAnnotationModel();
		AnnotationModel am = (AnnotationModel) viewer.getAnnotationModel();
		// Redrawing on every annotation change keeps the error and warning underlines from
		// lineGetStyle up to date.
		am.addAnnotationModelListener(new IAnnotationModelListener() {
			public void modelChanged(IAnnotationModel model) {
				// The redraw is posted to the display thread because annotation models can change
				// from other threads.
				viewer.getTextWidget().getDisplay().asyncExec(new Runnable() {
					public void run() {
						// The editor may have been closed before this runs.
						if (viewer.getTextWidget() != null)
							redraw();
					}
				});
			}
		});
	}

	/**
	 * Installs a second partitioner under its own partitioning name so the default partitioning is
	 * left as it is. Non-IDocumentExtension3 documents get none.
	 */
	protected void setupDocument(IDocument document) {
		if (document instanceof IDocumentExtension3) {
			IDocumentExtension3 extension3 = (IDocumentExtension3) document;
			IDocumentPartitioner partitioner = new FastPartitioner(ObvivexEditorPlugin.getDefault()
					.getObvivexPartitionScanner(),
					new String[0]);
			partitioner.connect(document);
			extension3.setDocumentPartitioner("__obvivex_partitioning", //$NON-NLS-1$
					partitioner);
		}
	}

	/**
	 * The format is computed before super.doSetInput, so the first paint already uses the right
	 * areas. A file's own setting mode takes priority over the project's.
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		if (input instanceof FileEditorInput) {
			FileEditorInput fileEditorInput = (FileEditorInput) input;
			IFile file = fileEditorInput.getFile();

			project = file.getProject();

			String fileCurrMode = PluginUtilities.getCurrentSettingMode(file);

			if (fileCurrMode != null) {
				format = PluginUtilities.getFormat(file, fileCurrMode);
			} else {
				format = PluginUtilities.getFormat(file.getProject(), PluginUtilities
						.getCurrentSettingMode(file.getProject()));
			}

			// The same listener is registered on the file and the project, and dispose removes it
			// from both.
			PluginUtilities.addPropertyChangeListener(file, getFormatChangeListener());
			PluginUtilities.addPropertyChangeListener(project, getFormatChangeListener());
		} else {
			// For non-file inputs, project may end up null and no format listener is added.
			project = (IProject) input.getAdapter(IProject.class);
		}

		super.doSetInput(input);
		setupDocument(getDocumentProvider().getDocument(getEditorInput()));
	}

	private PropertyChangeListener getFormatChangeListener() {
		if (formatchangelistener == null) {
			formatchangelistener = new PropertyChangeListener() {
				// A change to a source-format property on either resource recomputes the format
				// using the same file-before-project rule as doSetInput.
				public void propertyChange(java.beans.PropertyChangeEvent e) {
					IResource res = (IResource) e.getSource();
					String name = e.getPropertyName();

					if (PluginUtilities.isSourceFormat(name)) {
						String fileCurrMode = PluginUtilities.getCurrentSettingMode(res);

						if (fileCurrMode != null) {
							format = PluginUtilities.getFormat(res, fileCurrMode);
						} else {
							format = PluginUtilities.getFormat(res.getProject(), PluginUtilities.getCurrentSettingMode(res.getProject()));
						}

						redraw();
						refreshEditor();
					}
				}
			};
		}
		return formatchangelistener;
	}

	public IPreferenceStore getEditorPreferences() {
		return super.getPreferenceStore();
	}

	/**
	 * Returns the preference store of the Obvivex Plugin.
	 */
	public IPreferenceStore getPluginPreferenceStore() {
		return ObvivexEditorPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Returns the tab width as set in preferences (properties page).
	 */
	public int getTabWidth() {
		int result;
		if (getPluginPreferenceStore().contains("obvivex.tabwidth")) {
			result = getPluginPreferenceStore().getInt("obvivex.tabwidth");
		} else {
			result = getPluginPreferenceStore().getDefaultInt("obvivex.tabwidth");
		}
		return result;
	}

	/**
	 * Returns whether spaces are inserted for tabs, as set in preferences
	 * (properties page).
	 */
	public boolean getInsertSpacesForTab() {
		boolean result;
		if (getPluginPreferenceStore().contains("obvivex.insertspaces")) {
			result = getPluginPreferenceStore().getBoolean("obvivex.insertspaces");
		} else {
			result = getPluginPreferenceStore().getDefaultBoolean("obvivex.insertspaces");
		}
		return result;
	}

	/**
	 * Returns the list of tab stop positions as set in preferences (properties page).
	 * The list depends on the source format.
	 */
	public int[] getTabStops() {
		// In the default format s stays empty and an empty array is returned. An entry that is not
		// an integer throws NumberFormatException.
		String s = ""; //$NON-NLS-1$
		switch (getFormat()) {
		case 1:
			if (getPluginPreferenceStore().contains("obvivex.tabs.ansi")) {
				s = getPluginPreferenceStore().getString("obvivex.tabs.ansi");
			} else {
				s = getPluginPreferenceStore().getDefaultString("obvivex.tabs.ansi");
			}
			break;
		case 2:
			if (getPluginPreferenceStore().contains("obvivex.tabs.terminal")) {
				s = getPluginPreferenceStore().getString("obvivex.tabs.terminal");
			} else {
				s = getPluginPreferenceStore().getDefaultString("obvivex.tabs.terminal");
			}
			break;
		}
		StringTokenizer st = new StringTokenizer(s, ","); //$NON-NLS-1$
		int[] result = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			result[i++] = Integer.parseInt(st.nextToken());
		}
		return result;
	}

	/**
	 * Returns a string of spaces of length defined by the tab width.
	 */
	public String getTabSpaces() {
		StringBuffer result = new StringBuffer();
		int tabWidth = getTabWidth();
		for (int i = 0; i < tabWidth; i++) {
			result.append(' ');
		}
		return result.toString();
	}

	/**
	 * Retrieves the file editor input.
	 * 
	 * @return FileEditorInput object
	 */
	public FileEditorInput getFileEditorInput() {
		IEditorInput input = getEditorInput();
		if (input instanceof FileEditorInput) {
			return (FileEditorInput) input;
		} else {
			return null;
		}
	}

	/**
	 * @return The current format.
	 */
	public int getFormat() {
		// An editor-level format, set from the context menu, overrides the format taken from the
		// file or project. 0 means no override.
		if (editorFormat != 0) {
			return editorFormat;
		} else {
			return format;
		}
	}

	/**
	 * Sets the source format.
	 * 
	 * @param format.
	 */
	void setFormat(int format) {
		// The refresh runs only on a real change and is posted to the display thread, so this may
		// be called from other threads.
		if (this.format != format) {
			this.format = format;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					refreshEditor();
				}
			});
		}
	}

	/**
	 * Adjusts the range to be highlighted according to the folding state of
	 * the <code>SourceViewer</code>'s model.
	 * 
	 * @see ITextViewerExtension5
	 */
	protected void adjustHighlightRange(int offset, int length) {
		ISourceViewer viewer = getSourceViewer();
		if (viewer instanceof ITextViewerExtension5) {
			ITextViewerExtension5 extension = (ITextViewerExtension5) viewer;
			extension.exposeModelRange(new Region(offset, length));
		}
	}

	/**
	 * Gives access to the source viewer object behind this editor.
	 * @return The source viewer.
	 */
	public ObvivexProjectionViewer getViewer() {
		return viewer;
	}

	/**
	 * Determines whether a submitted word is a Cobol level number or not.
	 */
	public static boolean isLevelNumber(String word) {
		try {
			int num = Integer.parseInt(word);
			// Accepts 1 to 49, 66, 77, 78 and 88. Anything that is not an integer returns false.
			if ((num >= 1 && num <= 49) || num == 66 || num == 77 || num == 78 || num == 88) {
				return true;
			}
		} catch (NumberFormatException ex) {
		}
		return false;
	}

	public void setDebugCurrentLine(int line) {
		try {
			IDocument doc = getViewer().getDocument();
			// Stores a zero-length Position at the line start. The background listener compares it
			// with its own zero-length Position for each line.
			debugCurrentLine = new Position(doc.getLineOffset(line));
			getViewer().revealRange(doc.getLineOffset(line), doc.getLineLength(line));
			getViewer().getTextWidget().redraw();
		} catch (BadLocationException e) {
			// ignore
		}
	}

	public void resetDebugCurrentLine() {
		debugCurrentLine = null;
		getViewer().getTextWidget().redraw();
	}

	/**
	 * Does the actual redrawing of the text widget. (see {@link org.eclipse.swt}).
	 */
	public void redraw() {
		getViewer().getTextWidget().redraw();
	}

	/**
	 * Redraws the line with the submitted index.
	 * @param line Line index in the document.
	 */
	public void redrawLine(int line) {
		try {
			TextViewer viewer = getViewer();
			IDocument doc = viewer.getDocument();
			getViewer().getTextWidget().redrawRange(doc.getLineOffset(line),
					doc.getLineLength(line), true);
		} catch (BadLocationException e) {
			// ignore
		}
	}

	public ObvivexActionContributor getContributor() {
		return actionContributor;
	}

	/**
	 * Sets up the action contributor.
	 */
	public void setContributor(ObvivexActionContributor ac) {
		actionContributor = ac;
	}

	/**
	 * Searches for the string argument and selects the match for a given search
	 * direction.  
	 *  
	 * @param startPosition The offset position to search from.
	 * @param findString The search string.
	 * @param forwardSearch If set to true the search is performed in forward 
	 * 			mode, otherwise in backward mode.
	 * @param caseSensitive Sets a case sensitive search.
	 * @param wholeWord Tells if the search is done for the whole word.
	 * @param regExSearch If set to true the find string is used as a regular
	 * 			expression.
	 * @return The match position offset.
	 */
	public int findAndSelect(int startPosition, String findString, boolean forwardSearch,
			boolean caseSensitive, boolean wholeWord, boolean regExSearch) {
		return viewer.findAndSelect(startPosition, findString, forwardSearch, caseSensitive,
				wholeWord, regExSearch);
	}

	/**
	 * Updates file folding within the editor, the outline input and the navigator.
	 * 
	 * @param positions
	 * @param programFragment
	 */
	public void updateFoldingStructure(ArrayList positions, IsFragment programFragment) {
		// The outline and the navigator are updated even when folding is disabled.
		if (isFoldingEnabled) {
			updateFoldingStructure(positions);
		}
		((ObvivexOutlinePage) getOutlinePage()).setInput(programFragment);
    	ObvivexNavigator isNav = PluginUtilities.findObvivexNavigator();
    	IEditorInput input = getEditorInput();
    	if (isNav != null && input instanceof FileEditorInput) {
    		isNav.refresh(((FileEditorInput) input).getFile());
    	}
	}

	private void updateFoldingStructure(ArrayList positions) {
		Annotation[] annotations = new Annotation[positions.size()];
		HashMap newAnnotations = new HashMap();
		for (int i = 0; i < positions.size(); i++) {
			ProjectionAnnotation annotation = new ProjectionAnnotation();
			newAnnotations.put(annotation, positions.get(i));
			annotations[i] = annotation;
		}
		// The first time, oldAnnotations is null and only additions happen. Later, all previous
		// folding annotations are replaced at once.
		annotationModel.modifyAnnotations(oldAnnotations, newAnnotations, null);
		oldAnnotations = annotations;
	}

	/**
	 * Restores program folding and updates folding structure. 
	 */
	public void restoreFoldingStructure() {
		// Needs the outline page to have an input; it rebuilds the folding from every fragment
		// position in the tree.
		IsFragment input = ((ObvivexOutlinePage) getOutlinePage()).getInput();
		ArrayList positions = new ArrayList();
		if (input == null) {
			return;
		}
		IsFragment[] children = input.getChildren();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			visit(children[i], positions);
		}
		updateFoldingStructure(positions);
	}

	/**
	 * Visits child segments of a program on a given folding structure.
	 * 
	 * @param fragment The source code fragment.
	 * @param positions
	 */
	private void visit(IsFragment fragment, ArrayList positions) {
		if (fragment.getPosition() != null) {
			positions.add(fragment.getPosition());
		}
		IsFragment[] children = fragment.getChildren();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			visit(children[i], positions);
		}
	}

	/**
	 * Returns the innermost type 4 fragment whose range holds the last edit offset. A fragment
	 * without a position, or no edit yet, gives null.
	 */
	private IsFragment getCurrFragment(IsFragment fragment) {
		Position position = fragment.getPosition();
		IsFragment result = null;
		if (position != null && lastTextEventOffs >= position.getOffset()
				&& lastTextEventOffs < position.getOffset() + position.getLength()) {
			if (fragment.getType() == 4) {
				result = fragment;
			} else {
				IsFragment[] children = fragment.getChildren();
				if (children != null) {
					for (int i = 0; result == null && i < children.length; i++) {
						result = getCurrFragment(children[i]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return The program fragment.
	 */
	public IsFragment getProgramFragment() {
		return ((ObvivexOutlinePage) getOutlinePage()).getInput();
	}

	/**
	 * @return The current Fragment object.
	 */
	public IsFragment getCurrFragment() {
		IsFragment program = getProgramFragment();
		IsFragment result = null;
		if (program != null) {
			// A type 1 root is returned as it is, without searching its children.
			if (program.getType() == 1) {
				result = program;
			} else {
				IsFragment[] children = program.getChildren();
				for (int i = 0; result == null && i < children.length; i++) {
					result = getCurrFragment(children[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Sets the name of the inherited class.
	 * @param className The name of the super class.
	 */
	public void setInheritsClass(String className) {
		inheritsClass = className;
	}

	/**
	 * Returns the name of the inherited class. 
	 * 
	 * @return The class name.
	 */
	public String getInheritsClass() {
		return inheritsClass;
	}

	/**
	 * Sets the names of the implemented interfaces. 
	 * 
	 * @param classNames The classes.
	 */
	public void setImplementsClasses(String[] classNames) {
		implementsClasses = classNames;
	}

	/**
	 * Retrieves the names of the implemented interfaces. 
	 * @return The interface classes.
	 */
	public String[] getImplementsClasses() {
		return implementsClasses;
	}

	/**
	 * Sets program name.
	 */
	public void setProgName(String programName) {
		progname = programName;
	}

	/**
	 * Fetches program name
	 * 
	 * @return The program name.
	 */
	public String getProgName() {
		return progname;
	}

	/**
	 * Debug events can arrive for any target. Every debug action just re-evaluates its enabled
	 * state.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		for (int i = 0; i < debugActionIds.length; i++) {
			IAction a = getAction(debugActionIds[i]);
			if (a instanceof IUpdate) {
				((IUpdate) a).update();
			}
		}
	}

	/** 
	 * Fires the source format event.
	 */
	protected void fireSourceFormatChangedEvent() {
		// Listeners are notified after refreshEditor, so they see the new areas already drawn.
		if (sourceFormatListeners.size() > 0) {
			SourceFormatEvent e = new SourceFormatEvent(this);
			for (SourceFormatListener l : sourceFormatListeners) {
				l.sourceFormatChanged(e);
			}
		}
	}

	/** 
	 * Adds a source format listener object.
	 * 
	 * @param l The listener object.
	 */
	public void addSourceFormatListener(SourceFormatListener l) {
		// Adding a listener that is already registered has no effect.
		if (!sourceFormatListeners.contains(l))
			sourceFormatListeners.addElement(l);
	}

	/** 
	 * Removes a source format listener object.
	 * 
	 * @param l The listener object.
	 */
	public void removeSourceFormatListener(SourceFormatListener l) {
		sourceFormatListeners.removeElement(l);
	}

	/**
	 * @return The source format chosen in the editor:
	 * 0 (default), 1 (ANSI) or 2 (Terminal).
	 */
	public int getSourceFormat() {
		return editorFormat;
	}

	/**
	 * Sets the source format to Ansi.
	 */
	public void setSourceFormatAnsi() {
		editorFormat = 1;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	/**
	 * Sets the source format to Terminal.
	 */
	public void setSourceFormatTerminal() {
		editorFormat = 2;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	/**
	 * Sets the source format to the default one.
	 */
	public void setSourceFormatDefault() {
		editorFormat = 0;
		refreshEditor();
		fireSourceFormatChangedEvent();
	}

	/**
	 * @see com.veryant.commons.editor.ICobolEditor#getFragmentAtLine(int)
	 */
	public IsFragment getFragmentAtLine(int lineIndex) {
		IsFragment rootFragment = ((ObvivexOutlinePage) getOutlinePage()).getInput();
		String fileName = null;
		FileEditorInput inp = getFileEditorInput();
		if (inp != null) {
			fileName = inp.getFile().getName();
		}
		if (rootFragment != null) {
			return getFragmentAtLine(lineIndex, fileName, rootFragment);
		} else {
			return null;
		}
	}

	/**
	 * Returns the IsFragment located at the given line index, for the given file name, relative to the root IsFragment.
	 * 
	 * @param lineIndex the (zero-based) line index value
	 * @param fileName the name of the file, or <code>null</code>
	 * @param parent the parent fragment
	 * @return the IsFragment
	 */
	private IsFragment getFragmentAtLine(int lineIndex, String fileName, IsFragment parent) {
		// look in children first
		IsFragment[] children = parent.getChildren();
		if (children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				IsFragment fr;
				if ((fr = getFragmentAtLine(lineIndex, fileName, children[i])) != null) {
					return fr;
				}
			}
		}
		// A null file name on either side matches any file. Otherwise the fragment file name only
		// has to end with the editor's file name.
		if ((fileName == null || parent.getFilename() == null || parent.getFilename().endsWith(
				fileName))
				&& lineIndex >= parent.getStartLine()) {
			// For type 5 fragments the end line is exclusive. For all other types it is inclusive.
			if (parent.getType() == 5) {
				if (lineIndex < parent.getEndLine()) {
					return parent;
				}
			} else {
				if (lineIndex <= parent.getEndLine()) {
					return parent;
				}
			}
		}
		return null;
	}
}
