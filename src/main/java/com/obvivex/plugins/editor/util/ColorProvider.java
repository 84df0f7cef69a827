/*
 * Holds the editor's syntax coloring as public RGB fields read from the plugin preference store,
 * keeps them current by listening to that store, and turns RGB values into SWT Color objects
 * through a cache. The constructor registers the listener and loads the fields, propertyChange
 * later re-reads the field whose key changed, and getColor maps each RGB to one shared Color until
 * dispose releases them. Callers read a field and pass it to getColor, so they see a change only
 * when they read the field again.
 */
package com.obvivex.plugins.editor.util;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorProvider implements IPropertyChangeListener {
	
	/**
	 * Version tag string; it is public and static and is not read anywhere in this class.
	 */
	public static final String rcsid = "$Id: ColorProvider.java,v 1.3 2008/10/31 15:16:54 devuser Exp $";
	
	// Preference Store:
	private IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
	
	// RGBs:	
	public RGB COMMENTS_FRG;
	/**
	 * These fields are public and reassigned by propertyChange, so code that keeps its own copy of
	 * one of these RGB values won't see later preference changes.
	 */
	public RGB LEVEL_NUMBER_FRG;
	public RGB STATEMENTS_FRG;
	public RGB KEYWORDS_FRG;
	public RGB FIGURATIVE_CONST_FRG;
	public RGB STRING_CONST_FRG;
	public RGB NUMERIC_CONST_FRG;
	public RGB CURRENT_LINE_BKG;
	public RGB CURRENT_LINE_FRG;
	
    /**
     * Each area field is loaded from its own foreground or background key, except MARGIN_FRG.
     */
    public RGB	SEQ_NUM_FRG;
    public RGB	SEQ_NUM_BKG;
    public RGB	IND_AREA_FRG;
    public RGB	IND_AREA_BKG;
    public RGB	IDEN_AREA_FRG;
    public RGB	IDEN_AREA_BKG;
    public RGB	AREA_A_FRG;
    public RGB	AREA_A_BKG;
    public RGB	AREA_B_FRG;
    public RGB	AREA_B_BKG;
    public RGB	MARGIN_FRG;
    public RGB	DELIMITER_AREA_FRG;
        
	/**
	 * Cache from RGB to the Color made for it; RGB keys compare by value, so equal RGBs share one
	 * Color, and entries are not removed before dispose.
	 */
	protected Map fColorTable= new HashMap(10);

	/**
	 * Constructor for ColorProvider.
	 */
	public ColorProvider() {
		
		// Reads from the same plugin store as the store field; the provider registers itself so
		// propertyChange can refresh the fields after this first load.
		IPreferenceStore store = ObvivexEditorPlugin.getDefault().getPreferenceStore();
		store.addPropertyChangeListener(this);
		COMMENTS_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.comments.foreground");
		LEVEL_NUMBER_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.levelnumber.foreground");
		STATEMENTS_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.statements.foreground");
		KEYWORDS_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.keywords.foreground");
		FIGURATIVE_CONST_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.figurativeconst.foreground");
		STRING_CONST_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.strings.foreground");
		NUMERIC_CONST_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.numbers.foreground");
		CURRENT_LINE_BKG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.debugcurrentline.background");
		CURRENT_LINE_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.debugcurrentline.foreground");
    	SEQ_NUM_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.sequencenumber.foreground");
    	SEQ_NUM_BKG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.sequencenumber.background");
    	IND_AREA_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.indicatorarea.foreground");
    	IND_AREA_BKG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.indicatorarea.background");
    	IDEN_AREA_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.identificationarea.foreground");
    	IDEN_AREA_BKG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.identificationarea.background");	
    	AREA_A_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.areaa.foreground");
    	AREA_A_BKG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.areaa.background");
    	AREA_B_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.areab.foreground");
    	AREA_B_BKG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.areab.background");
    	// The margin color is a constant rather than a preference, so propertyChange never changes
    	// it.
    	MARGIN_FRG = new RGB(176, 180, 185);
    	DELIMITER_AREA_FRG = PreferenceConverter.getColor(store, "obvivex.syntaxcoloring.areadelimiterlinescolor");	
	}

	/**
	 * Disposes all the colors in the table
	 */
	public void dispose() {
		// Call this only when the provider is no longer needed, because the map entries stay after
		// their Colors are disposed.
		Iterator e= fColorTable.values().iterator();
		while (e.hasNext())
			((Color) e.next()).dispose();
	}
	
	/**
	 * Returns the cached color for the given RGB, creating it if needed.
	 */
	public Color getColor(RGB rgb) {
		// A null RGB gives null, and nothing is cached.
		if (rgb == null)
			return null;
			
		Color color = (Color)fColorTable.get(rgb);
		if (color == null) {
			// Display.getCurrent() is the display of the calling thread, so the first request for
			// an RGB must come from the UI thread.
			color = new Color(Display.getCurrent(), rgb);
			// Example: two calls with new RGB(176, 180, 185) create one Color on the first call
			// and return that same object on the second.
			fColorTable.put(rgb, color);
		}
		return color;
	}

	/**
	 * Updates the colors stored in <code>this</code> class when the 
	 * colors are changed via the Preference Page
	 */
	public void propertyChange(PropertyChangeEvent event) {
		// Each branch re-reads the value from the store by key rather than taking it from the
		// event, and keys not listed here are ignored. The Color made for the old RGB stays in the
		// cache until dispose.
		if (event.getProperty().equals("obvivex.syntaxcoloring.comments.foreground")){
			COMMENTS_FRG = PreferenceConverter.getColor(store, event.getProperty());
		} else if (event.getProperty().equals("obvivex.syntaxcoloring.levelnumber.foreground")) {
			LEVEL_NUMBER_FRG = PreferenceConverter.getColor(store, event.getProperty());
		} else if (event.getProperty().equals("obvivex.syntaxcoloring.statements.foreground")) {
			STATEMENTS_FRG = PreferenceConverter.getColor(store, event.getProperty());
		} else if (event.getProperty().equals("obvivex.syntaxcoloring.keywords.foreground")) {
			KEYWORDS_FRG = PreferenceConverter.getColor(store, event.getProperty());
		} else if (event.getProperty().equals("obvivex.syntaxcoloring.figurativeconst.foreground")) {
			FIGURATIVE_CONST_FRG = PreferenceConverter.getColor(store, event.getProperty());
		} else if (event.getProperty().equals("obvivex.syntaxcoloring.strings.foreground")) {
			STRING_CONST_FRG = PreferenceConverter.getColor(store, event.getProperty());
		} else if (event.getProperty().equals("obvivex.syntaxcoloring.numbers.foreground")) {
			NUMERIC_CONST_FRG = PreferenceConverter.getColor(store, event.getProperty());
		} else if (event.getProperty().equals("obvivex.syntaxcoloring.debugcurrentline.background")) {
			CURRENT_LINE_BKG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.sequencenumber.foreground")) {
	   	  SEQ_NUM_FRG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.sequencenumber.background")) {
	   	  SEQ_NUM_BKG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.indicatorarea.foreground")) {
	   	  IND_AREA_FRG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.indicatorarea.background")) {
	   	  IND_AREA_BKG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.identificationarea.foreground")) {
	   	  IDEN_AREA_FRG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.identificationarea.background")) {
	   	  IDEN_AREA_BKG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.areaa.foreground")) {
	   	  AREA_A_FRG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.areaa.background")) {
	   	  AREA_A_BKG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.areab.foreground")) {
	   	  AREA_B_FRG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.areab.background")) {
	   	  AREA_B_BKG = PreferenceConverter.getColor(store, event.getProperty());
	   	} else if (event.getProperty().equals("obvivex.syntaxcoloring.areadelimiterlinescolor")) {
	   	  // After a field changes, views already painted with the old Color keep it until they
	   	  // fetch the field again and call getColor.
	   	  DELIMITER_AREA_FRG = PreferenceConverter.getColor(store, event.getProperty());
	   	}	
	}


}
