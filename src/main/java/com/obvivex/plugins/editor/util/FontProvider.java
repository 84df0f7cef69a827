package com.obvivex.plugins.editor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * A class for reuse font 
 */
public class FontProvider {

	/**
	 * Cache from a FontDataArray key to a Font; the entries are owned here and released only by
	 * dispose().
	 */
	protected Map fFontTable= new HashMap(10);

	/**
	 * Wraps a FontData[] so the map compares arrays element by element; a plain array key compares
	 * by identity only. For example, two arrays holding equal FontData map to one Font.
	 */
	private static class FontDataArray {
		FontData[] data;

		FontDataArray(FontData[] data) {
			this.data= data;
		}
		@Override
		public int hashCode() {
			// The sum of the element hashes is order-independent, while equals compares in order;
			// equal arrays still get equal hashes.
			int Return = 0;
			for (int i = 0; i < data.length; i++) {
				Return += data[i].hashCode();				
			}
			return Return;		
		}
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof FontDataArray))
				return false;
			FontDataArray fda = (FontDataArray) other;
			if (data.length != fda.data.length)
				return false;
			for (int i = 0; i < data.length; i++) {
				if (!data[i].equals(fda.data[i]))
					return false;
			}
			return true;
		}
	}

	/**
	 * Dispose all the Fonts in the map
	 */
	public void dispose() {
		Iterator e= fFontTable.values().iterator();
		while (e.hasNext())
			((Font) e.next()).dispose();
	}
	/**
	 * Return a Font for the given FontData. Looks up the Font in 
	 * a {@link java.util.Map}. 
	 */
	public Font getFont(FontData data) {
		// A null single FontData is wrapped into a one-element array, so the null check in the
		// array version does not catch it.
		return getFont(new FontData[] { data });
	}
	/**
	 * Return a Font for the given FontData. Looks up the Font in 
	 * a {@link java.util.Map}. 
	 */
	public Font getFont(FontData[] data) {
		if (data == null)
			return null;
		FontDataArray fda = new FontDataArray(data);	
		Font font = (Font)fFontTable.get(fda);
		if (font == null) {
			// Display.getCurrent() requires the UI thread.
			font = new Font(Display.getCurrent(), data);
			fFontTable.put(fda, font);
		}
		return font;
	}
	
}
