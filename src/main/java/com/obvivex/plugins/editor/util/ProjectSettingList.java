/*
 * Project-level settings that add per-file SettingList entries and XML persistence to SettingList.
 * save writes the whole object graph with XMLEncoder, rebuilding each of the three setting classes
 * through its name constructor. load reads the bytes fully and checks every element and attribute
 * against fixed allowlists before XMLDecoder runs. It then copies the name, current mode, modes
 * and file settings from the decoded copy into this instance. Removing the current mode falls back
 * to Debug, not to null as in SettingList.
 */
package com.obvivex.plugins.editor.util;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectSettingList extends SettingList
{	
	// List of FileSetting object (SettingList object)
	private Hashtable fileSettingList = new Hashtable();
	
	// XML elements, classes, methods and properties written by save()
	private static final Set<String> XML_ELEMENTS = new HashSet<String>(Arrays.asList(new String[] {
		"java", "object", "void", "string", "null", "boolean", "int", "long", "short",
		"byte", "char", "float", "double", "array"}));
	/**
	 * These class names are allowed in "class" attributes; checkSettingsXml also accepts nested
	 * classes of SettingList by name prefix.
	 */
	private static final Set<String> XML_CLASSES = new HashSet<String>(Arrays.asList(new String[] {
		"java.beans.XMLDecoder", "java.util.Hashtable", "java.lang.String",
		ProjectSettingList.class.getName(), SettingList.class.getName(), SettingMode.class.getName()}));
	private static final Set<String> XML_METHODS = new HashSet<String>(Arrays.asList(new String[] {
		"get", "put", "remove"}));
	/**
	 * These names match the bean properties that save writes through the getters and setters.
	 */
	private static final Set<String> XML_PROPERTIES = new HashSet<String>(Arrays.asList(new String[] {
		"name", "currentMode", "fileSettings", "modes", "properties"}));
	
	/**
	 * Named instances start in Debug mode; the no-argument constructor leaves the mode null until
	 * it is set.
	 */
	public ProjectSettingList(String name)
	{
		super(name);
		// sets the default working mode
		setCurrentMode(SettingMode.DEBUG_MODE);
	}
	
	public ProjectSettingList()
	{
		super(null);
	}
	
	public void setCurrentMode(String currentMode)
	{
		super.currentMode = currentMode;
		// A null mode becomes Debug, so getCurrentMode does not return null after this setter
		// runs.
		if (this.currentMode == null) {
			this.currentMode = SettingMode.DEBUG_MODE;
		}
	}
	
	public void setFileSettings(Hashtable fsl)
	{
		// The given table is stored itself, not a copy, so the caller's later changes show
		// through.
		fileSettingList = fsl;
	}
	
	public Hashtable getFileSettings()
	{
		return fileSettingList;
	}
	
	public SettingList getFileSettingList(String n)
	{
		return (SettingList)fileSettingList.get(n);
	}
	
	public void putFileSettingList(SettingList fsl)
	{
		// Entries are keyed by list name, so a list with an existing name replaces the earlier
		// one.
		fileSettingList.put(fsl.getName(),fsl);
	}
	
	/**
	 * Removes a file's settings list
	 * @param n the name of the file whose settings have to be removed
	 */
	public void removeFileSettingList(String n)
	{
		fileSettingList.remove(n);
	}

	public void removeMode(String mode)	{
		modes.remove(mode);
		// Unlike SettingList, which would leave the mode null here, this falls back to Debug.
		if (mode.equals(currentMode)) {
			currentMode = SettingMode.DEBUG_MODE;
		}
	}

	public void save(OutputStream out)
	{
		XMLEncoder enc = new XMLEncoder(out);
		// The delegate tells XMLEncoder to rebuild each object by passing its "name" property to
		// the one-argument constructor and then setting the remaining properties.
		DefaultPersistenceDelegate settingdel = 
			new DefaultPersistenceDelegate(new String[]{"name"});
		// make sure we make use of the appropriate constructor when used in conjunction
		// with the nested SettingList and SettingMode classes
		enc.setPersistenceDelegate(ProjectSettingList.class,settingdel);
		enc.setPersistenceDelegate(SettingList.class,settingdel);
		enc.setPersistenceDelegate(SettingMode.class,settingdel);
		enc.writeObject(this);
		// Closing flushes the XML document and also closes the given stream.
		enc.close();
	}
	
	private static void checkSettingsXml(byte[] data) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// External entities, external DTDs and any DOCTYPE are refused, so the parser reads only
		// the given bytes.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.newSAXParser().parse(new ByteArrayInputStream(data), new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
				String cls = attrs.getValue("class");
				String method = attrs.getValue("method");
				String property = attrs.getValue("property");
				// An element outside XML_ELEMENTS, any "field" attribute, or any class, method or
				// property name outside the allowed sets aborts the parse, and load then rejects
				// the data.
				if (!XML_ELEMENTS.contains(qName)
						|| attrs.getValue("field") != null
						|| (cls != null && !XML_CLASSES.contains(cls) && !cls.startsWith(SettingList.class.getName() + "$"))
						|| (method != null && !XML_METHODS.contains(method))
						|| (property != null && !XML_PROPERTIES.contains(property)))
					throw new SAXException("Unexpected content in settings: " + qName);
			}
		});
	}
	
	public void load(InputStream in)
	{
		byte[] data;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0; )
				buf.write(chunk, 0, n);
			data = buf.toByteArray();
			// The check runs on the same buffered bytes the decoder reads later, so the decoder
			// sees only checked content.
			checkSettingsXml(data);
		} catch (Exception ex) {
			// A failed read or check becomes an IllegalArgumentException with the cause attached,
			// before any field of this object changes.
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
		XMLDecoder dec = new XMLDecoder(new ByteArrayInputStream(data));
		// readObject returns a separate instance, so its fields are copied over and existing
		// references to this object see the loaded data.
		ProjectSettingList psl = (ProjectSettingList)dec.readObject();
		// the following is necessary after XML de-serializing
		setName(psl.getName());
		// setCurrentMode turns a missing mode into Debug; setModes copies the table, while
		// setFileSettings shares it.
		setCurrentMode(psl.getCurrentMode());
		setModes(psl.getModes());
		setFileSettings(psl.getFileSettings());
		dec.close();
	}
}
