/*
 * Draws a breakpoint icon in the editor's annotation ruler, fetching the image from the plugin's
 * image provider on every paint.
 */
package com.obvivex.plugins.editor.annotations;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Editor annotation for breakpoints
 */
public class BreakpointAnnotation 
			extends Annotation 
			implements IAnnotationPresentation
{
    public static final String rcsid = "$Id: BreakpointAnnotation.java,v 1.1 2008/10/02 11:54:01 devuser Exp $";

    /**
     * Layer 0 is the lowest drawing layer, so annotations on higher layers paint over this one.
     */
    public int getLayer() {
        return 0;
    }

    /**
     * The icon is centred horizontally and aligned to the top of the bounds the ruler passes in.
     */
    public void paint(GC gc, Canvas canvas, Rectangle bounds) {
        ImageUtilities.drawImage(
            ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/breakpoint.gif"),                 //$NON-NLS-1$
            gc, 
            canvas, 
            bounds,
            SWT.CENTER,
            SWT.TOP);
    }
}
