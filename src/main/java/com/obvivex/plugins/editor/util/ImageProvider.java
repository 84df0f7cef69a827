/*
 * Caches JFace image descriptors and SWT images for icon paths, and releases them all together.
 * getImage and getDescriptor share one map keyed by path: getID creates the descriptor the first
 * time a path is seen, and getImage creates the Image only when it is first requested. A second
 * map holds images built from descriptors that callers supply, under keys the callers choose.
 * dispose releases every image created through either map and empties both, so later calls build
 * fresh descriptors and images.
 */
package com.obvivex.plugins.editor.util;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ImageProvider 
{
	public static final String rcsid = "$Id: ImageProvider.java,v 1.8 2009/03/09 11:18:37 devuser Exp $";
	/**
	 * Pairs the descriptor, set once when its key is first looked up, with its image, which stays
	 * null until getImage first needs it.
	 */
	private static class MyImageDesc
	{
		ImageDescriptor descriptor;
		Image image;
	}
	
	// PREFIX specifies the location of the images
	private static final String PREFIX = "/";
	/**
	 * Maps each resource path string to its MyImageDesc; getID adds entries and only dispose
	 * removes them.
	 */
	private HashMap imageMap = new HashMap();
	/**
	 * Maps caller-chosen keys to images created by getEditorReferenceImage; dispose releases these
	 * along with the images in imageMap.
	 */
	private HashMap editorReferenceImageMap = new HashMap();
	/**
	 * Each path is resolved by ImageDescriptor.createFromFile against ImageProvider's class, so
	 * the leading "/" from PREFIX makes the lookup start at the class loader root rather than this
	 * package.
	 */
	public static final String OBVIVEX16x16_IMAGE = PREFIX+"obvivex16x16.png";
	public static final String OBVIVEX32x32_IMAGE = PREFIX+"obvivex32x32.png";	
	public static final String OBVIVEX48x48_IMAGE = PREFIX+"obvivex48x48.png";
	public static final String OBVIVEX64x64_IMAGE = PREFIX+"obvivex64x64.png";
	public static final String OBVIVEX128x128_IMAGE = PREFIX+"obvivex128x128.png";
	public static final String FOLDER_IMAGE = PREFIX+"folder.gif";
	public static final String JAR_IMAGE = PREFIX+"jar.gif";
	public static final String OPTION_IMAGE = PREFIX+"option.gif";
	public static final String BREAKPOINTS_IMAGE = PREFIX+"breakpoints.gif";
	public static final String NEW_MONITOR_IMAGE = PREFIX+"newmonitor.gif";
	/**
	 * The value is equal to NEW_MONITOR_IMAGE's, so both constants share one entry in imageMap and
	 * one Image.
	 */
	public static final String MONITORS_IMAGE = PREFIX+"newmonitor.gif";
	public static final String OPEN_COPY_IMAGE = PREFIX+"opencopy.gif";
	public static final String PROGRAM_IMAGE = PREFIX+"program.gif";
	public static final String FACTORY_PART_IMAGE     = PREFIX+"fact_obj.gif";
	/**
	 * The value is equal to FACTORY_PART_IMAGE's, so both constants share one cache entry.
	 */
	public static final String OBJECT_PART_IMAGE     = PREFIX+"fact_obj.gif"; 
	public static final String METHOD_IMAGE = PREFIX+"method.gif";
	public static final String PARAGRAPH_IMAGE = PREFIX+"paragraph.gif";
	public static final String PUBLIC_METHOD_IMAGE = PREFIX+"public_method.gif";
	public static final String PUBLIC_CONSTR_IMAGE = PREFIX+"public_constr.gif";
	public static final String PUBLIC_FIELD_IMAGE = PREFIX+"public_field.gif";
	public static final String STATEMENT_IMAGE = PREFIX+"statement.gif";
	public static final String RESERVED_WORD_IMAGE = PREFIX+"reservedword.gif";
	public static final String VARIABLE_IMAGE = PREFIX+"var.gif";
	public static final String VARIABLE_77_IMAGE = PREFIX+"var77.gif";
	public static final String VARIABLE_78_IMAGE = PREFIX+"var78.gif";	
	public static final String VARIABLE_88_IMAGE = PREFIX+"var88.gif";
	public static final String VAR_GRP_IMAGE = PREFIX+"vargrp.gif";
	public static final String COPY_IMAGE = PREFIX+"copy.gif";	
	public static final String SOURCE_FOLDER_IMAGE = PREFIX+"sourcefolder.gif";
	public static final String OUTPUT_FOLDER_IMAGE = PREFIX+"outputfolder.gif";
	public static final String COPY_FOLDER_IMAGE = PREFIX+"copyfolder.gif";	
	public static final String LIST_FOLDER_IMAGE = PREFIX+"listfolder.gif";	
	public static final String ERR_FOLDER_IMAGE = PREFIX+"errfolder.gif";
	public static final String PROJECT_IMAGE = PREFIX+"prj.gif";
	public static final String LISTFILE_IMAGE = PREFIX+"list.gif";
	public static final String ERRFILE_IMAGE = PREFIX+"err.gif";
	public static final String XMLFILE_IMAGE = PREFIX+"xml.gif";
	public static final String SOURCEFILE_IMAGE = PREFIX+"source.gif";
	public static final String PROCDIV_IMAGE = PREFIX+"procdiv.gif";
	public static final String DATADIV_IMAGE = PREFIX+"datadiv.gif";
	public static final String WORKSEC_IMAGE = PREFIX+"worksec.gif";
	public static final String LINKSEC_IMAGE = PREFIX+"linksec.gif";
	public static final String SCREENSEC_IMAGE = PREFIX+"screensec.gif";
	public static final String FILESEC_IMAGE = PREFIX+"filesec.gif";
	public static final String FILEDESC_IMAGE = PREFIX+"filedesc.gif";
	public static final String ENTRY_PNT_LST_IMAGE = PREFIX+"entrypntlst.gif";
	public static final String ENTRY_PNT_IMAGE = PREFIX+"entrypnt.gif";
	public static final String BREAKPOINT_IMAGE = PREFIX+"breakpoint.gif";
	public static final String MONITOR_IMAGE = PREFIX+"monitor.gif";
	public static final String SORT_IMAGE = PREFIX+"sort.gif";
	public static final String SCREEN_IMAGE = PREFIX+"screen.gif";
	public static final String ERROR_OVR_IMAGE = PREFIX+"error_overlay.gif";
	public static final String WARNING_OVR_IMAGE = PREFIX+"warning_overlay.gif";
	public static final String STATIC_FIELD_IMAGE = PREFIX+"static_field.png";
	public static final String STATIC_METHOD_IMAGE = PREFIX+"static_method.png";
	public static final String CONTINUE_IMAGE = PREFIX+"continue.gif";
	public static final String STEP_INTO_IMAGE = PREFIX+"stepinto.gif";
	public static final String STEP_OUT_PAR_IMAGE = PREFIX+"sttepoutparagraph.gif";
	public static final String STEP_OUT_PROG_IMAGE = PREFIX+"stepoutprog.gif";
	public static final String STEP_OVER_IMAGE = PREFIX+"stepover.gif";
	public static final String TOGGLE_BREAKPOINT_IMAGE = PREFIX+"togglebreakpoint.gif";
	public static final String TOGGLE_WATCHPOINT_IMAGE = PREFIX+"togglewatchpoint.gif";
	public static final String TOGGLE_COMMENT_IMAGE = PREFIX+"togglecomment.gif";
	public static final String RUN_TO_LINE_IMAGE = PREFIX+"runtoline.gif";
	public static final String FILE_OBJ_IMAGE = PREFIX+"file_obj.gif";
	public static final String ADD_LINKED_SOURCE_IMAGE = PREFIX+"add_linked_source.gif";
	public static final String CHANGE_IMAGE = PREFIX+"change.gif";
	public static final String ADD_REMOVE_MODE_IMAGE = PREFIX+"addremovemode.gif";
	
	/**
	 * Returns the image with the given key, creating it on first use.
	 * @param _imageId the key to find the image with.
	 * @return the image corresponding to the given key.
	 */
	public Image getImage(String _imageId)
	{
		// getID never returns null, so desc always exists, but its image may not have been created
		// yet.
		MyImageDesc desc = getID(_imageId);
		
		// The image is created once per key and the same instance is returned afterwards;
		// disposing it outside dispose would leave a disposed image in the cache.
		if (desc.image == null) {
			desc.image = desc.descriptor.createImage();
		}
		return desc.image;
	}
		
	/**
	 * Disposes of the images.
	 */
	public void dispose()
	{
		// Entries whose image was never requested hold only a descriptor, so they are skipped.
		Iterator i = imageMap.values().iterator();
		MyImageDesc desc;
		while (i.hasNext()) {
			desc = (MyImageDesc)i.next();
			if (desc.image != null) {
				desc.image.dispose();
			}
		}
		// Clearing the map makes a later getImage create a new image instead of returning a
		// disposed one.
		imageMap.clear();
		
		// Every value in this map came from createImage, so each one is disposed without a null
		// check.
		for (i = editorReferenceImageMap.values().iterator(); i.hasNext();)
			((Image)i.next()).dispose();
		editorReferenceImageMap.clear();
	}

	/**
	 * Returns the cached descriptor without creating an image, and registers the path in imageMap
	 * if it is new.
	 */
	public ImageDescriptor getDescriptor(String _string)
	{
		return getID(_string).descriptor;
	}

	private MyImageDesc getID(String _string)
	{
		MyImageDesc desc = (MyImageDesc)imageMap.get(_string);
		if (desc == null)	{
			desc = new MyImageDesc();
			// The descriptor is cached before any image exists, so repeated lookups of the same
			// path reuse one descriptor.
			desc.descriptor = ImageDescriptor.createFromFile(ImageProvider.class, _string);
			imageMap.put(_string, desc);
		}
		return desc;
	}
	
	/**
	 * Gets an editor reference image created with the specified descriptor.
	 * 
	 * @param _descriptor the specified descriptor
	 * @param _key the key the image is cached under
	 * @return the editor reference image that was created
	 */
	public Image getEditorReferenceImage(ImageDescriptor _descriptor, String _key)
	{
		// Only the key decides a cache hit: a later call with the same key but a different
		// descriptor returns the image made from the first descriptor.
		Image result = (Image)editorReferenceImageMap.get(_key);
		if (result == null) {
			editorReferenceImageMap.put(_key, result = _descriptor.createImage());
		}
		return result;
	}
}
