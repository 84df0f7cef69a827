/*
 * Shows hover text in a tooltip control and styles it line by line with the editor's own line
 * styler. Text that begins with the marker header is shown without styles, after the header is
 * removed. The superclass builds the widget. createContent then takes the first child widget,
 * applies a font and colors from the JFace registries, and registers with the workbench theme
 * manager so that later theme changes are applied to that widget. When the widget is disposed,
 * widgetDisposed removes that registration. getInformationPresenterControlCreator supplies a
 * creator that builds a second instance through the private constructor, with a null tool bar
 * manager.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.util.ColorProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ObvivexInformationControl extends DefaultInformationControl implements IPropertyChangeListener
{
    /**
     * Line separator appended after every line of styled output; "\n" is used when the system
     * property is absent.
     */
    private static final String eol = System.getProperty ("line.separator", "\n");
    /**
     * Cached so that the running style offset can advance past each separator without recomputing
     * its length.
     */
    private static final int eolLen = eol.length ();
    
    /**
     * Hover text that starts with this prefix is returned without the prefix, and no style ranges
     * are added for it.
     */
    public static final String STANDARD_TEXT_HEADER = "______STANDARD_CONTENT_TYPE";
    
    /**
     * First child widget of the content composite, assigned in createContent; the font and color
     * updates write to it, so they rely on createContent having run first.
     */
    private Control control;
    
    private static class MyInformationPresenter implements 
        IInformationPresenter, IInformationPresenterExtension
    {
        MyInformationPresenter () { }
        
        public String updatePresentation (Display display, String hoverInfo, 
            TextPresentation presentation, int maxWidth, int maxHeight)
        {
            return null;
        }

        /**
         * Splits the text into lines, asks the editor to style each non-empty line at its running
         * offset, and rebuilds the text with the system separator after each line, including the
         * last. Example with eol "\n": "AB\nC" styles "AB" at offset 0, moves offs to 2 and then
         * to 3 past the separator, styles "C" at 3, and returns "AB\nC\n". The offsets follow the
         * returned text, not the input, so a two-character separator moves each later line by 2.
         */
        public String updatePresentation (Drawable drawable, String hoverInfo, 
            TextPresentation presentation, int maxWidth, int maxHeight)
        {
            if (hoverInfo.startsWith (STANDARD_TEXT_HEADER))
            {
                return hoverInfo.substring (STANDARD_TEXT_HEADER.length ());
            }
            BufferedReader reader = new BufferedReader (new StringReader (hoverInfo));
            int offs = 0;
            StringBuffer Return = new StringBuffer ();
            try
            {
                for (String line = reader.readLine (); line != null; line = reader.readLine ())
                {
                    int len = line.length ();
                    // Empty lines get no styles but still add a separator, so the offsets of later
                    // lines stay aligned with the returned text.
                    if (len > 0)
                    {
                        // The styler receives this line's start offset in the rebuilt text, and
                        // every range it returns is added to the presentation unchanged.
                        StyleRange[] styles = ObvivexEditor.lineGetStyle (line, offs, null);
                        if (styles != null)
                        {
                            for (int i = 0; i < styles.length; i++)
                            {
                                presentation.addStyleRange (styles[i]);
                            }
                        }
                        Return.append (line);
                        offs += len;
                    }
                    Return.append (eol);
                    offs += eolLen;
                }
            }
            catch (IOException e)
            { /* should never happen with string reader */}
            return Return.toString ();
        }
    }

    public ObvivexInformationControl (Shell shell)
    {
        super (shell, new MyInformationPresenter ());
    }
    
    /**
     * Used only by the presenter control creator below.
     */
    private ObvivexInformationControl (Shell shell, ToolBarManager toolBarManager)
    {
        super (shell, toolBarManager, new MyInformationPresenter ());
    }
    
    protected void createContent (Composite parent)
    {
        super.createContent (parent);
        // Relies on the superclass placing the text widget first among the parent's children. This
        // object is registered as its dispose listener, so widgetDisposed unregisters the theme
        // listener when the widget goes away.
        control = parent.getChildren ()[0];
        control.addDisposeListener (this);
        PlatformUI.getWorkbench ().getThemeManager ().addPropertyChangeListener (this);
        initColorsAndFont ();
    }
    
    private void initColorsAndFont ()
    {
        // These three registry keys are the same property names that propertyChange reacts to, so
        // the initial values and later theme updates come from one source.
        control.setFont (JFaceResources.getFont ("com.obvivex.plugins.editor.tooltip.Font"));
        ColorProvider cp = ObvivexEditorPlugin.getDefault ().getColorProvider ();
        RGB rgb = JFaceResources.getColorRegistry ().getRGB ("com.obvivex.plugins.editor.tooltip.Background");
        control.setBackground (cp.getColor (rgb));
        rgb = JFaceResources.getColorRegistry ().getRGB ("com.obvivex.plugins.editor.tooltip.Foreground");
        control.setForeground (cp.getColor (rgb));
    }
    
    public IInformationControlCreator getInformationPresenterControlCreator ()
    {
        return new IInformationControlCreator ()
        {
            public IInformationControl createInformationControl (Shell parent)
            {
                return new ObvivexInformationControl (parent, null);
            }
        };
    }
    
    public void widgetDisposed (DisposeEvent event)
    {
        PlatformUI.getWorkbench ().getThemeManager ().removePropertyChangeListener (this);
    }
    
    /**
     * Reacts to the three tooltip keys only and ignores all other properties. The new value is
     * cast to RGB for colors and to FontData[] for the font, and the cast fails if an event
     * carries another type.
     */
    public void propertyChange (PropertyChangeEvent event)
    {
        if (event.getProperty ().equals ("com.obvivex.plugins.editor.tooltip.Background"))
        {
            RGB rgb = (RGB) event.getNewValue ();
            control.setBackground (ObvivexEditorPlugin.getDefault ().getColorProvider ().getColor (rgb));
        }
        else if (event.getProperty ().equals ("com.obvivex.plugins.editor.tooltip.Foreground"))
        {
            RGB rgb = (RGB) event.getNewValue ();
            control.setForeground (ObvivexEditorPlugin.getDefault ().getColorProvider ().getColor (rgb));
        }
        else if (event.getProperty ().equals ("com.obvivex.plugins.editor.tooltip.Font"))
        {
            FontData [] data = (FontData []) event.getNewValue ();
            control.setFont (ObvivexEditorPlugin.getDefault ().getFontProvider ().getFont (data));
        }
    }
}
