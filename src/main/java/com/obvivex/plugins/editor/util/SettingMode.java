package com.obvivex.plugins.editor.util;

import java.util.Hashtable;

/**
 * One named set of string properties, such as Debug, Release or Default.
 */
public class SettingMode
{
	private Hashtable props;
	private String name;
	
	public static final String DEFAULT_MODE = "Default";
	public static final String DEBUG_MODE = "Debug";
	public static final String RELEASE_MODE = "Release";
	public static final String ALL_MODE = "All";
	
	/**
	 * Used by XML decoding; the name is set afterwards.
	 */
	public SettingMode()
	{
		props = new Hashtable();
	}
	
	public SettingMode(String name)
	{
		props = new Hashtable();
		this.name = name;
	}
	
	/**
	 * Replaces all properties with a copy of the argument.
	 */
	public void setProperties(Hashtable ps)
	{
		props = new Hashtable();
		props.putAll(ps);
	}
	
	/**
	 * Returns a copy, so changes to it do not alter this mode.
	 */
	public Hashtable getProperties()
	{
		Hashtable ps = new Hashtable();
		ps.putAll(props);
		return ps;
	}
	
	protected String getProperty(String n)
	{
		return (String) props.get(n);
	}

	protected void putProperty(String n, String v)
	{
		props.put(n,v);
	}
	
	/**
	 * Removes the property with the specified key 
	 * in this {@link SettingMode}
	 * 
	 * @param n the key to be removed from this property list
	 */
	protected void removeProperty(String n)
	{
		props.remove(n);
	}
	
	protected int getPropertyCount()
	{
		return props.size();
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Verifies if a mode is one of the restricted Predefined
	 * ones (i.e. DEBUG,RELEASE, DEFAULT or ALL)
	 * 
	 * @param mode the mode to be verified
	 * @return true if the mode is restricted or false otherwise
	 */
	public static boolean isFixedMode(String mode)
	{
		if (mode.equals(SettingMode.DEBUG_MODE) ||
				mode.equals(SettingMode.DEFAULT_MODE) ||
				mode.equals(SettingMode.RELEASE_MODE) ||
				mode.equals(SettingMode.ALL_MODE))
			return true;
		else
			return false;
	}
}
