package com.obvivex.plugins.editor.util;

import com.iscobol.compiler.OptionList;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Settings held as named SettingMode objects. Default, Release and Debug always exist after
 * construction.
 */
public class SettingList
{
	// list of SettingMode objects
	protected Hashtable modes;
	protected String name;
	protected String currentMode;
	
	// keys of the compiler options, stored per Debug/Release mode
	private static HashMap allOptKeys = new HashMap();
	
	static {
		// Every compiler option key is recorded, so the flat property table can route options to
		// the Debug and Release modes.
		Enumeration en = OptionList.getAllOptionKeys(false);
		while (en.hasMoreElements()) {
			allOptKeys.put(en.nextElement(), null);
		}
		// Add the special options
		allOptKeys.put("obvivex.preproc.en", null);
		allOptKeys.put("obvivex.preproc.env", null);
		allOptKeys.put("obvivex.preproc.prg", null);
	}
	
	/**
	 * Maps flat property access onto the SettingMode objects:
	 * option keys go to the Debug and Release modes, all others to the Default mode.
	 */
	private Hashtable importTable = new Hashtable() {
		private static final long serialVersionUID = 1L;

		// Option keys are written to both Debug and Release. The returned previous value is read
		// before the write.
		public Object put(Object key, Object value) {
			Object result = get(key);
			if (allOptKeys.containsKey(key)) {
				SettingList.this.getMode(SettingMode.DEBUG_MODE).putProperty((String)key, (String)value);
				SettingList.this.getMode(SettingMode.RELEASE_MODE).putProperty((String)key, (String)value);
			} else {
				SettingList.this.getMode(SettingMode.DEFAULT_MODE).putProperty((String)key, (String)value);
			}
			return result;
		}

		// Option keys are read from Debug only, even though writes go to Release as well.
		public Object get(Object key) {
			if (allOptKeys.containsKey(key)) {
				return SettingList.this.getMode(SettingMode.DEBUG_MODE).getProperty((String)key);
			} else {
				return SettingList.this.getMode(SettingMode.DEFAULT_MODE).getProperty((String)key);
			}
		}
	};
	
	public SettingList(String name)
	{
		this.name = name;
		modes = new Hashtable();
		modes.put(SettingMode.DEFAULT_MODE,new SettingMode(SettingMode.DEFAULT_MODE));
		modes.put(SettingMode.RELEASE_MODE,new SettingMode(SettingMode.RELEASE_MODE));
		modes.put(SettingMode.DEBUG_MODE,new SettingMode(SettingMode.DEBUG_MODE));
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String n)
	{
		name = n;
	}
	
	public String getCurrentMode()
	{
		return currentMode;
	}
	
	public void setCurrentMode(String currentMode)
	{
		this.currentMode = currentMode;
	}
	
	/**
	 * Each entry goes through the routing put, not a plain table copy.
	 */
	public void setProperties(Hashtable ps)
	{
		importTable.putAll(ps);
	}
	
	/**
	 * Returns the routing table itself. Its size and iteration reflect only what was stored in it
	 * directly, not the mode contents.
	 */
	public Hashtable getProperties()
	{
		return importTable;
	}

	/**
	 * Searches for the property with the specified key in this <code>SettingList</code>.
	 * 
	 * @param n the hashtable key 
	 * @return the value in this <code>SettingList</code> with the
	 * specified key value 
	 */
	public String getProperty(String n)
	{
		return (String)importTable.get(n);
	}

	/**
	 * Put the property with the specified key in this <code>SettingList</code>.
	 * 
	 * @param n the key to be placed into this <code>SettingList</code>.
	 * @param v the value
	 */
	public void putProperty(String n, String v)
	{
		importTable.put(n,v);
	}
	
	public int getPropertyCount()
	{
			return importTable.size();
	}
	
	public int getPropertyCount(String mode)
	{
		SettingMode sMode = getMode(mode);
		if (sMode != null)
			return sMode.getPropertyCount();
		return 0;
	}
	
	/**
	 * Put the property with the specified key in this <code>SettingList</code>.
	 * Nested class SettingMode objects store the properties.
	 * 
	 * @param mode the key to identify a specific SettingMode object
	 * @param name the key to be placed into this <code>SettingMode</code>.
	 * @param value the value
	 */
	public void putProperty(String mode, String name, String value)
	{
		if (mode.equals(SettingMode.DEFAULT_MODE)) {
			// This marker string deletes the Default entry instead of storing it.
			if (value.equals("___obvivex.option.false"))	{
				getMode(SettingMode.DEFAULT_MODE).removeProperty(name);
			} else {
				getMode(SettingMode.DEFAULT_MODE).putProperty(name, value);
			}
		} else {
			SettingMode sMode = getMode(mode);
			if (sMode != null)
				sMode.putProperty(name, value);
		}
	}

	/**
	 * Removes the property with the specified key from the given
	 * <code>SettingMode</code> of this <code>SettingList</code>.
	 * 
	 * @param mode the key to identify a specific SettingMode object
	 * @param name the key to be removed from the hashtable 
	 */
	public void removeProperty(String mode, String name)
	{
		if (mode.equals(SettingMode.DEFAULT_MODE))
			getMode(SettingMode.DEFAULT_MODE).removeProperty(name);
		else {
			SettingMode sMode = getMode(mode);
			if (sMode != null)
				sMode.removeProperty(name);
		}
	}
	
	/**
	 * Searches for the property with the specified key in a <code>SettingMode</code> 
	 * whose key was given.
	 * If the specified key corresponds to a non-DEFAULT SettingMode and a null is 
	 * returned, then the search continues into the DEFAULT SettingMode. 
	 * 
	 * @param mode the key to identify a specific SettingMode object
	 * @param name the key to searched upon 
	 * @return the value in this <code>SettingMode</code> with the
	 * specified key value 
	 */
	public String getProperty(String mode, String name)
	{
		// A non-Default mode falls back to Default when the key is absent or the mode does not
		// exist.
		if (mode.equals(SettingMode.DEFAULT_MODE))
			return getMode(SettingMode.DEFAULT_MODE).getProperty(name);
		else
		{
			SettingMode sMode = getMode(mode);
			if (sMode != null)
			{
				String prop = sMode.getProperty(name);
				if (prop != null)
					return prop;
			}
			return getMode(SettingMode.DEFAULT_MODE).getProperty(name);
		}
	}
	
	public void setProperties(String mode, Hashtable props)
	{
		getMode(mode).setProperties(props);
	}
	
	public void setModes(Hashtable modes)
	{
		// Copies the table, so later changes to the argument do not affect this list.
		this.modes = new Hashtable();
		this.modes.putAll(modes);
	}
	
	public Hashtable getModes()
	{
		// Returns a copy of the table, though the SettingMode objects in it are shared.
		Hashtable m = new Hashtable();
		m.putAll(modes);
		return m;
	}
	
	public SettingMode getMode(String n)
	{
		return (SettingMode)modes.get(n);
	}
	
	public boolean hasMode(String name)
	{
		return modes.containsKey(name);
	}
	
	public void addMode(SettingMode mode)
	{
		modes.put(mode.getName(),mode);
	}

	public void removeMode(String mode)
	{
		modes.remove(mode);
		// Removing the current mode leaves no current mode.
		if (mode.equals(currentMode))
			currentMode = null;
	}
	
}
