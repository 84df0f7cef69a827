/*
 * Marks a copy-file reference in the editor ruler and can hold nested copy annotations keyed by
 * line number, which putAllCopyAnnotation hands on to an editor. Instances are built either from a
 * workspace file, taking its project-relative path as the name, or from a bare filename with no
 * file.
 */
package com.obvivex.plugins.editor.annotations;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Editor annotation for copy files
 */
public class CopyAnnotation 
			extends Annotation 
			implements IAnnotationPresentation
{
    public static final String rcsid = "$Id: CopyAnnotation.java,v 1.1 2008/10/02 10:14:17 devuser Exp $";
	private IFile file;
	private String filename;
    /**
     * Keys are Integer line numbers, so a second put for the same line replaces the earlier
     * annotation.
     */
    private Hashtable copyAnnotations = new Hashtable();
	
	public CopyAnnotation(IFile file) {
		this.file = file;
        filename = this.file.getProjectRelativePath().toString();
	}
    
	/**
	 * Annotations built this way have no workspace file, so getFile returns null.
	 */
	public CopyAnnotation(String filename) {
		this.file = null;
		this.filename = filename;
	}

    public int getLayer() {
        return 0;
    }

    public void putCopyAnnotation(int line, CopyAnnotation ca) {
        copyAnnotations.put(new Integer(line), ca);
    }
    
    /**
     * Lines reach the editor in Hashtable iteration order, not in ascending line order.
     */
    public void putAllCopyAnnotation(ObvivexEditor editor) {
        Integer line;
		for (Iterator i=copyAnnotations.keySet().iterator(); i.hasNext(); ) {
            line = (Integer)i.next();
            editor.putCopyAnnotation(line.intValue(), (CopyAnnotation)copyAnnotations.get(line));
        }
    }

	public String getFilename() {
		return filename;
	}
	
	public IFile getFile() {
		return file;
	}
    
    /**
     * The copy icon is centred horizontally and aligned to the top of the ruler bounds.
     */
    public void paint(GC gc, Canvas canvas, Rectangle bounds) {
        ImageUtilities.drawImage(
            ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/opencopy.gif"),                   //$NON-NLS-1$
            gc, 
            canvas, 
            bounds,
            SWT.CENTER,
            SWT.TOP);
    }
}
