/*
 * Configures the source viewer: coloring through the plugin's shared code scanner, content assist,
 * annotation and text hovers, auto-edit and double-click handling, indentation, and the background
 * reconciler. getReconciler creates one MonoReconciler with the strategy from getObvivexStrategy,
 * wires the editor into it and caches it, so later calls return the same instance. The annotation
 * hover, also cached, shows either the start of a COPY file or a marker message for the hovered
 * ruler line, using findAnnotations to collect the annotations on that line. Most getters read
 * editor, which the no-argument constructor leaves null.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.annotations.CopyAnnotation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

/**
 * Sets up SourceViewerConfiguration (syntax coloring, content assist, hovers, reconciling).
 *
 */
public class ObvivexSourceViewerConfiguration extends SourceViewerConfiguration  {
    protected ObvivexEditor editor;
    private MonoReconciler reconciler;
    private IAnnotationHover annotationHover;
    
    private ObvivexCompletionProcessor obvivexCompletionProcessor;
    
    /**
     * A scanner with no rules, so all the text it scans comes back as its default token, built
     * from the given attribute.
     */
    static class SingleTokenScanner extends BufferedRuleBasedScanner {
        public SingleTokenScanner(TextAttribute attribute) {
            setDefaultReturnToken(new Token(attribute));
        }
    }

    /**
     * Leaves editor null; getTabWidth, getIndentPrefixes and the reconciler's strategy then have
     * no editor to use.
     */
    public ObvivexSourceViewerConfiguration() {
        super();
    }
    
	public ObvivexSourceViewerConfiguration(ObvivexEditor editor) {
        this.editor = editor;
    }
    
    /**
     * Returning null disables quick assist for this viewer.
     */
    public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
        return null;
    }
    
    public ObvivexEditor getEditor() {
		return editor;
	}
    
    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
        // A new strategy is created on each call and given this configuration.
        return new IAutoEditStrategy[] {new ObvivexAutoEditStrategy(this)};
    }
    
    private Annotation[] findAnnotations(ISourceViewer textViewer, int line) {
        try {
            // A line outside the document throws BadLocationException, which ends in the empty
            // array below.
            IRegion info = textViewer.getDocument().getLineInformation(line);
            
            IAnnotationModel model = textViewer.getAnnotationModel();
            if (model != null) {
                Iterator it = model.getAnnotationIterator();
                Vector result = new Vector(2);
                while (it.hasNext()) {
                    Annotation a = (Annotation) it.next();
                    Position p = model.getPosition(a);
                    // Annotations without a position in the model are skipped; any overlap with
                    // the line's range counts, so an annotation spanning several lines is found on
                    // each of them.
                    if (p != null && p.overlapsWith(info.getOffset(), info.getLength())) {
                        result.addElement(a);
                    }
                }
                
                Annotation[] Return = new Annotation[result.size()];
                result.toArray(Return);
                // move the Copy annotations towards the start of the array
                int lastIdx = 0;
                for(int i = 1; i < Return.length ; i++){
                	if(Return[i] instanceof CopyAnnotation){	
                		if(lastIdx < i){
                			Annotation tmp = Return[i];
                			Return[i] = Return[lastIdx];
                			Return[lastIdx] = tmp;
                			lastIdx++;
                		}
                	}
                }
                
                return Return;
            }
        } catch (BadLocationException e) {}
        
        // Also reached when the viewer has no annotation model.
        return new Annotation[0];
    }
    
    public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
        // Created once and cached; the anonymous class reads editor and findAnnotations from this
        // configuration.
        if (annotationHover == null) {
            annotationHover = new IAnnotationHover() {
                public String getHoverInfo(ISourceViewer textViewer, int line) {
                    final Annotation[] a = findAnnotations(textViewer, line);
                    
                    // Annotations are tried in array order, and the first CopyAnnotation, or the
                    // first marker annotation that has a message, decides the hover text.
                    for (int i = 0; i < a.length; i++) {
                        if (a[i] instanceof CopyAnnotation) {
                            final CopyAnnotation ca = (CopyAnnotation) a[i];
                            InputStream is = null;
                            try {
                                File copyfile = new File(ca.getFilename());
                                // An absolute path is read straight from disk; any other path is
                                // resolved as a file of the editor's project.
                                if (copyfile.isAbsolute()) {
                                    is = new FileInputStream(copyfile);
                                }
                                else {
                                    is = editor.getProject().getFile(ca.getFilename()).getContents();
                                }
    
                                // At most 1024 bytes are shown, and fewer if available() reports
                                // less; the bytes become a String in the platform default charset.
                                byte[] bytes = new byte[Math.min(is.available(), 1024)];
                                is.read(bytes, 0, bytes.length);
                                
                                return new String(bytes);
                            }
                            catch (Exception e) {
                                // A read failure returns no hover at all, without trying the later
                                // annotations.
                                return null;
                            }
                            finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                        else if (a[i] instanceof SimpleMarkerAnnotation) {
                            String s = ((SimpleMarkerAnnotation) a[i]).getMarker().getAttribute(IMarker.MESSAGE, null);
                            // Marker annotations without a message attribute are passed over, and
                            // the loop moves on to the next annotation.
                            if (s != null) {
                                return "______STANDARD_CONTENT_TYPE" + s;
                            }
                        }
                    }

                    // Null means no hover for the line.
                    return null;
                }
            };
        }
        
        return annotationHover;
    }

    public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
        // The same partitioning name is set on the content assistant and on the presentation
        // reconciler.
        return "__obvivex_partitioning";
    }

	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        return new String[] {IDocument.DEFAULT_CONTENT_TYPE , "", ""};
	}
    
	protected ObvivexCompletionProcessor createObvivexCompletionProcessor() {
        return new ObvivexCompletionProcessor(editor);
	}
	
	/**
	 * The processor used here is a fresh one from createObvivexCompletionProcessor, not the
	 * instance cached by getObvivexCompletionProcessor.
	 */
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
	    ContentAssistant assistant = new ContentAssistant();
	    assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
	    assistant.setContentAssistProcessor(createObvivexCompletionProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
	    // Auto-activation opens proposals 500 ms after an activation character is typed; the
	    // processor decides which characters those are.
	    assistant.enableAutoActivation(true);
	    assistant.setAutoActivationDelay(500);
	    assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
	    assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
	    assistant.setContextInformationPopupBackground(ObvivexEditorPlugin.getDefault().getColorProvider().
            getColor(new RGB(150, 150, 0)));
        // Proposal details use the same kind of information control that
        // getInformationControlCreator supplies.
        assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        return assistant;
	}
    
    public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
        return new IInformationControlCreator() {
            public IInformationControl createInformationControl(Shell shell) {
                return new ObvivexInformationControl(shell);
            }
        };
    }

    public String getDefaultPrefix(ISourceViewer sourceViewer, String contentType) {
	    // "//" is the prefix the viewer's prefix operations use to comment out lines of the
	    // default content type; other content types get none.
	    return IDocument.DEFAULT_CONTENT_TYPE.equals(contentType) ? "//" : null;
	}

    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
        return new ObvivexDoubleClickSelector();
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.text.source.SourceViewerConfiguration#getIndentPrefixes
     * (org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
     */
    public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
        // A single indent prefix, the editor's tab-spaces string, used when shifting lines.
        return new String[] {editor.getTabSpaces()};
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.text.source.SourceViewerConfiguration#getPresentationReconciler
     * (org.eclipse.jface.text.source.ISourceViewer)
     */
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        PresentationReconciler reconciler = new PresentationReconciler();
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        
        // One damager-repairer serves as both damager and repairer for the default content type,
        // using the scanner shared from the plugin.
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(ObvivexEditorPlugin.getDefault().getIscobolCodeScanner());
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
        
        return reconciler;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.text.source.SourceViewerConfiguration#getTabWidth(org
     * .eclipse.jface.text.source.ISourceViewer)
     */
    public int getTabWidth(ISourceViewer sourceViewer) {
        return editor.getTabWidth();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.text.source.SourceViewerConfiguration#getTextHover(
     * org.eclipse.jface.text.source.ISourceViewer, java.lang.String)
     */
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
        // A new hover is created on every call, for any content type.
        return new DisplayCobolElementTextHover(editor);
    }

    /**
     * A protected factory, so a subclass can supply its own strategy; getReconciler still sets the
     * editor on it.
     */
    protected ObvivexReconcilingStrategy getObvivexStrategy() {
        return new ObvivexReconcilingStrategy();
    }
    
    /**
     * Created lazily on the first call and reused afterwards.
     */
    public ObvivexCompletionProcessor getObvivexCompletionProcessor() {
    	if(obvivexCompletionProcessor == null) {
    		obvivexCompletionProcessor = createObvivexCompletionProcessor();
    	}
    	return obvivexCompletionProcessor;
    }
    
    public IReconciler getReconciler(ISourceViewer sourceViewer) {
        // Cached, so every call on this configuration returns the same reconciler and strategy.
        if (reconciler != null) {
            return reconciler;
        }
        
        ObvivexReconcilingStrategy strategy = getObvivexStrategy();
        strategy.setEditor(editor);
        
        // false makes the reconciler non-incremental, so the strategy receives whole-document
        // passes, which matches its full recompile.
        reconciler = new MonoReconciler(strategy, false);
        // Reconciling starts once typing has paused for 1000 ms.
        reconciler.setDelay(1000);  // 1s
        return reconciler;
    }
    
}
