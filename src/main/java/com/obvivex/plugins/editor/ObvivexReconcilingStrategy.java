/*
 * Runs the compiler over the editor's text and turns the result into problem markers, COPY
 * annotations, editor metadata and folding. The reconciler triggers reconcile, which builds an
 * engine in createEngine, compiles, then hands the engine and the compiled program to show.
 * initialReconcile runs a pass regardless of the preference, while the two region overloads run
 * only when "obvivex.reconciling.enabled" is set. setEditor and setDocument must be called before
 * any pass, since reconcile dereferences editor and returns early without a document. The
 * positions list is shared: createEngine clears it, the engine fills it during compilation, and
 * show passes it to the editor's folding update on the UI thread.
 */
package com.obvivex.plugins.editor;

import com.iscobol.compiler.Pcc;
import com.obvivex.plugins.editor.annotations.CopyAnnotation;
import com.obvivex.plugins.editor.util.ErrorObj;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.CopyFileName;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

/**
 * This is the core of the text analysis: compiles the document to build
 * problem markers, folding positions and copy annotations.
 *
 */
public class ObvivexReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {
	private IDocument document;
	private ObvivexEditor editor;
	/**
	 * Folding positions filled by each engine; the same list instance is reused across passes and
	 * is cleared at the start of createEngine.
	 */
	private ArrayList positions = new ArrayList();
	
	/**
	 * Runs only when the "obvivex.reconciling.enabled" preference is true, and always recompiles
	 * the whole document whatever the dirty region is.
	 */
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
        if (ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean("obvivex.reconciling.enabled")){
            reconcile(true);
        }
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.IRegion)
	 */
	public void reconcile(IRegion region) {
        // A non-incremental MonoReconciler, as set up by the viewer configuration, calls this
        // overload with the whole document; the region is not used either way.
        if (ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean("obvivex.reconciling.enabled")){
            reconcile(true);
        }
	}

	/**
	 * Gives the compiler a snapshot of the document text taken now, so edits made during
	 * compilation do not change what this pass compiles; subclasses may override it to supply
	 * other text.
	 */
	protected Reader getReader(IDocument document) {
		return new StringReader(document.get());
	}

    /**
     * Handed to the engine together with the folding positions; 0 here, and subclasses can
     * override it.
     */
    protected int getPositionShift() {
        return 0;
    }

	/**
	 * Workhorse method
	 */
	private void reconcile(boolean createErrorMarkers) {

	    // A missing document or an editor without a project skips the pass; the editor itself must
	    // already be set, or this line throws.
	    if (document == null || editor.getProject() == null) {
            return;
        }

	    // Redraw is switched off and back on through asyncExec, which runs runnables on the UI
	    // thread in the order they were posted, so the folding update queued by show runs between
	    // the off and the on.
	    Display.getDefault().asyncExec( 
	            new Runnable(){
	                public void run(){
	                    editor.getViewer().SetRedraw(false);
	                }
	            }
	    );
	    
	    try {
            ObvivexReconcilingEngine engine = createEngine();
            IsFragment program = null;
            try {
                // A failed compile is only logged; program then stays null and the pass ends in
                // show without changing anything.
                program = engine.reconcile(); // invoke the compiler
            }
            catch (Exception e) {
                PluginUtilities.log(e);
            }
            // show is reached even when compilation failed, with program null; an exception thrown
            // by show itself falls to the outer catch.
            show(engine, program, createErrorMarkers);
        }
	    catch (Exception e) {
    	    // a bad exception occurred
    	    e.printStackTrace(); 
    	}
    	finally{
    	    // Posted in finally so redraw is re-enabled even when building the engine or showing
    	    // the results throws.
    	    Display.getDefault().asyncExec( 
	            new Runnable(){
	                public void run(){
	                    editor.getViewer().SetRedraw(true);
	                }
	            }
    	    );
    	}
	}

	/**
	 * An engine over the document's text with the file's compile options, whose tree positions
	 * go to this strategy's folding positions (cleared here).
	 */
	public ObvivexReconcilingEngine createEngine() {
	    // Cleared before the engine is built because the engine adds this pass's tree positions to
	    // this same list.
	    positions.clear();
	    IFile file = null;
	    // An input that is not a workspace file leaves file null, which later means no compile
	    // options and, in show, no markers or COPY annotations.
	    if (editor.getFileEditorInput() != null) {
            file = editor.getFileEditorInput().getFile();
        }
	    
        String filename = editor.getEditorInput().getName();

        String formatOption = PluginUtilities.getFormatOption(editor.getFormat()); 
        
	    // The project's current setting mode selects both the class loader and the source path
	    // option.
	    String prjCurrMode = PluginUtilities.getCurrentSettingMode(editor.getProject());
        // prepare the class loader
        ClassLoader cLoader = PluginUtilities.getClassLoader(editor.getProject(), prjCurrMode);
        String spOption = "";
        if (editor.getProject()!=null){
            spOption = PluginUtilities.getAbsoluteSourcePath(editor, PluginUtilities.getCurrentSettingMode(editor.getProject()));
        }
        
        // retrieve the compiler options for the file
        String[] compOpts;
        if(file != null) {
        	// Options are looked up for the file, given the format option and the absolute source
        	// path; without a file the compiler runs with an empty option list.
        	compOpts = ObvivexReconcilingEngine.retrieveCompOpts(file,formatOption,spOption);
        }
        else{
        	compOpts = new String[0];
        }
        
        Reader reader = getReader(document);
        // The reader holds the text to compile, and the viewer's document is passed alongside it;
        // positions is handed over by reference, so the engine's additions are what show later
        // passes to the folding update.
        ObvivexReconcilingEngine engine = new ObvivexReconcilingEngine(reader, filename, compOpts, cLoader, editor.getViewer().getDocument(), positions, getPositionShift());
        // Kept on the engine so that show can read it back with getFile.
        engine.setFile(file);
        return engine;
	}

	/**
	 * Shows an engine's analysis (engine.getReturnPcc()) and its tree in the editor: markers,
	 * COPY annotations, folding and outline. Nothing is updated when the analysis failed (program
	 * or its analysis null), so the markers and annotations from the last good pass stay.
	 */
	public void show(ObvivexReconcilingEngine engine, IsFragment program, boolean createErrorMarkers) {
            // Both the compiled program and the analysis must exist; with either null the method
            // returns before even the folding update, so folding also keeps its last state.
            Pcc pcc = engine.getReturnPcc();
            if (program == null || pcc == null) {
                return;
            }
            IFile file = engine.getFile();
            String filename = editor.getEditorInput().getName();
            String prjCurrMode = PluginUtilities.getCurrentSettingMode(editor.getProject());
            
            // Without a workspace file the markers, COPY annotations and editor metadata are all
            // left alone, and only the folding structure is refreshed.
            if (file != null) {
                program.setFile(file);
                Vector v = pcc.getErrors().getAllMessages();
                CopyFileName[] fileNames = PluginUtilities.getCopyFileNames(pcc.getCopyFilesNames());

                // A format of 0 on the editor is replaced by the format the engine compiled with;
                // a format already set is kept.
                if (editor != null && editor.getFormat() == 0 ) {
                    editor.setFormat(engine.getFormat());
                }

                try {
                    // All markers of the problem-marker type, including subtypes and at any depth,
                    // are removed before this pass recreates its own, so markers from earlier
                    // passes do not pile up.
                    file.deleteMarkers("com.obvivex.plugins.editor.ObvivexEditor.ObvivexProblemMarker", true, IResource.DEPTH_INFINITE);
                    
                    int size=v.size();
                    
                    if(createErrorMarkers){

                        // A setting mode on the file itself decides ANSI format; without one, the
                        // project's current mode is used.
                        String currMode = PluginUtilities.getCurrentSettingMode(file);
                        boolean isAnsi = false;
                        if (currMode != null) {
                            isAnsi = PluginUtilities.isAnsiFormat(file, currMode);
                        }
                        else {
                            isAnsi = PluginUtilities.isAnsiFormat(editor.getProject(), prjCurrMode);
                        }
                        
                        for(int i=0;i<size;i++){
                            ErrorObj error = (ErrorObj) v.elementAt(i);

                            // Only messages of type 2, 3 and 4 become markers, and a type 4
                            // message with number 86 is dropped; every other type is skipped.
                            if (((error.getErrorType() == 4 && error.getErrorNumber() != 86)
                                        || error.getErrorType() == 3 || error.getErrorType() == 2)) {
                                // A message whose file name matches the edited file, ignoring
                                // case, is marked at its exact spot; any other file name is
                                // treated as coming from a COPY file.
                                if (error.getFilename().equalsIgnoreCase(file.getName())){
                                    IMarker marker = null;
                                    // Types 2 and 3 both give warning markers, type 2 at low and
                                    // type 3 at normal priority; type 4 gives an error marker at
                                    // high priority.
                                    switch (error.getErrorType()) {
                                        case 2:
                                            marker = file.createMarker("com.obvivex.plugins.editor.ObvivexEditor.ObvivexWarningMarker");
                                            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                                            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_LOW);
                                            break;
                                        case 3:
                                            marker = file.createMarker("com.obvivex.plugins.editor.ObvivexEditor.ObvivexWarningMarker");
                                            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                                            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_NORMAL);
                                            break;
                                        case 4:
                                            marker = file.createMarker("com.obvivex.plugins.editor.ObvivexEditor.ObvivexErrorMarker");
                                            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                                            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
                                            break;
                                    }
                                    
                                    marker.setAttribute(IMarker.LOCATION, error.getFilename());
                                    marker.setAttribute(IMarker.MESSAGE, error.getMessage());
                                    marker.setAttribute(IMarker.LINE_NUMBER, error.getLineNumber());
                            
                                    int start = document.getLineOffset(error.getLineNumber() - 1);
                                    if (isAnsi) {
                                        start += 7;
                                    }
                                    start += error.getOffset();
                                    
                                    marker.setAttribute(IMarker.CHAR_START, start);
                                    // The marked range spans the length of the text from getOther,
                                    // so start 312 with other text "WS-X" gives end 316; without
                                    // that text a single character is marked.
                                    if (error.getOther() != null) {
                                        marker.setAttribute(IMarker.CHAR_END, start + error.getOther().length());
                                    }
                                    else {
                                        marker.setAttribute(IMarker.CHAR_END, start + 1);
                                    }
                                } 
                                else {
                                    // copy error
                                    int lineNumber = 0;
                                    // Finds the first COPY entry whose path, with backslashes
                                    // turned into slashes, equals the message's path; the loop
                                    // stops as soon as lineNumber becomes nonzero.
                                    for (int j = 0; j < fileNames.length && lineNumber == 0; j++) {
                                        if (fileNames[j].getCopy().replace('\\', '/').equals(error.getPathFilename())) {
                                            lineNumber = fileNames[j].getLineNumber();
                                        }
                                    }
                                    
                                    // The info marker goes on the line of the edited file that
                                    // holds the COPY statement, with a generic message from the
                                    // resource bundle; a message from a COPY file not in the list
                                    // gets no marker.
                                    if (lineNumber > 0) {
                                        IMarker infoMarker = file.createMarker("com.obvivex.plugins.editor.ObvivexEditor.ObvivexInfoMarker");
                                        
                                        infoMarker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
                                        infoMarker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
                                        
                                        infoMarker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
                                        infoMarker.setAttribute(IMarker.MESSAGE, VresourceBundle.getString("copy_err_msg"));
                                    }
                                }
                            }
                        }
    
                        // add unused variables
                        Vector unusedVars = engine.getUnusedVariables();
                        for (int i = 0; i < unusedVars.size(); i++) {
                            VarDecl vd = (VarDecl) unusedVars.elementAt(i);
                            // Only the file-name part of the declaration's path is compared,
                            // ignoring case, so declarations whose path names another file get no
                            // marker.
                            if (new File(vd.getFilename()).getName().equalsIgnoreCase(file.getName())) {
                                IMarker marker = file.createMarker("com.obvivex.plugins.editor.ObvivexEditor.ObvivexWarningMarker");
                                
                                marker.setAttribute(IMarker.LOCATION, vd.getFilename());
                                marker.setAttribute(IMarker.MESSAGE, "Variable '" + vd.getName() + "' is not used");
                                marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_LOW);
                                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                                // The +1 turns the declaration's start line into the 1-based
                                // marker line.
                                marker.setAttribute(IMarker.LINE_NUMBER, vd.getStartLine() + 1);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // ignored
                }
    
                // Annotations of problem markers other than this pass's own (the builder's) are
                // removed, so that stale ones are not shown next to the rebuilt markers.
                IAnnotationModel model = editor.getViewer().getAnnotationModel();
                if (model != null) {
                    for (Iterator it = model.getAnnotationIterator(); it.hasNext();) {
                        Annotation ann = (Annotation) it.next();
                        if (ann instanceof SimpleMarkerAnnotation) {
                            IMarker marker = ((SimpleMarkerAnnotation) ann).getMarker();
                            try {
                                if (marker.isSubtypeOf(IMarker.PROBLEM)
                                        && !marker.isSubtypeOf("com.obvivex.plugins.editor.ObvivexEditor.ObvivexProblemMarker")) {
                                    model.removeAnnotation(ann);
                                }
                            }
                            catch (CoreException e) {
                                // ignored
                            }
                        }
                    }
                }
                // Inherited class, implemented classes and program name are refreshed from this
                // pass's analysis.
                editor.setInheritsClass(pcc.getInheritsClass());
                editor.setImplementsClasses(pcc.getImplementsClass());
                editor.setProgName(program.getName());
                
                // COPY annotations are rebuilt from scratch on every pass.
                editor.clearCopyAnnotations();
                String projDir = null;
                try {
                    projDir = PluginUtilities.getProjectRootDir(editor.getProject());
    
                    // Entries are handled in list order. A COPY whose parent is the edited file
                    // annotates an editor line, and any other COPY is attached under lastCa, the
                    // annotation created just before it, so the nesting depends on
                    // getCopyFileNames listing each nested COPY after the entry it belongs under.
                    // An entry with no earlier annotation is dropped. The list's line numbers are
                    // 1-based, and the annotations use 0-based lines.
                    if (fileNames.length > 0) {
                        CopyAnnotation lastCa = null;
                        for (int j = 0; j < fileNames.length; j++) {
                            // Compared to the editor input's name with case-sensitive equals,
                            // unlike the case-insensitive file checks used for markers.
                            String parentFileName = new File(fileNames[j].getParentFile()).getName();
                            String relPath = PluginUtilities.makeRelative(fileNames[j].getCopy(), projDir);
                            
                            /*
                             * Try to locate the COPY file among the project resources, first through
                             * the engine's file finder, then by its path relative to the project.
                             * If found, the annotation refers to the resource; otherwise it refers
                             * to the path returned by makeRelative.
                             */

                            IFile ifile = null;
                            if (engine.getFileFinder() != null) {
                                ifile = (IFile) engine.getFileFinder().getFileMap().get(new File(fileNames[j].getCopy()));
                            }
                            if (ifile == null) {
                                ifile = (IFile) PluginUtilities.findMember(editor.getProject(), new Path(relPath));
                            }
                            if (ifile != null) {
                                // relative filename inside project
                                if (parentFileName.equals(filename)) {
                                    // The assignment inside the call makes the new annotation
                                    // lastCa for the entries that follow.
                                    editor.putCopyAnnotation(fileNames[j].getLineNumber() - 1, lastCa = new CopyAnnotation(ifile));
                                }
                                else {
                                    if (lastCa != null) {
                                        lastCa.putCopyAnnotation(fileNames[j].getLineNumber() - 1, lastCa = new CopyAnnotation(ifile));
                                    }
                                }
                            }
                            else {
                                // The unresolved path is stored exactly as makeRelative returned
                                // it; the annotation hover reads it from disk when it is absolute
                                // and through the project otherwise.
                                String absPath = relPath;
                                if (parentFileName.equals(filename)) {
                                    editor.putCopyAnnotation(fileNames[j].getLineNumber() - 1, lastCa = new CopyAnnotation(absPath));
                                }
                                else {
                                    if (lastCa != null) {
                                        lastCa.putCopyAnnotation(fileNames[j].getLineNumber() - 1, lastCa = new CopyAnnotation(absPath));
                                    }
                                }
                            }
                        }
                    }
                }
                catch (CoreException e1) {
                    // ignored
                }
            }
            
            // program is copied to a final local because the anonymous Runnable can only capture
            // final locals.
            final IsFragment pr = program;
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    // Runs on the UI thread after the redraw-off runnable, using the positions the
                    // engine filled during this pass.
                    editor.updateFoldingStructure(positions, pr);
                }
            });
	}

	/**
	 * Called by the reconciler with the viewer's document before any pass; until then, reconcile
	 * does nothing.
	 */
	public void setDocument(IDocument document) {
		this.document = document;
	}
	
	/**
	 * Unlike the two region overloads, this first pass ignores the reconciling preference, so
	 * markers and folding appear when the reconciler starts even with reconciling switched off.
	 */
	public void initialReconcile() {
		reconcile(true);
	}
	
	public void setProgressMonitor(IProgressMonitor monitor) {
		
	}

    /**
     * Package-private; the viewer configuration sets it right after creating the strategy and
     * before handing the strategy to the reconciler.
     */
    void setEditor(ObvivexEditor editor) {
        this.editor = editor;
    }
	
}
