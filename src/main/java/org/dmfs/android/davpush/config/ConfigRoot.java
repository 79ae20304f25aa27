package org.dmfs.android.davpush.config;

import org.dmfs.xml.XmlContext;

/**
 * Root class for the config tree
 * 
 */
public final class ConfigRoot extends XmlContext
{
	public static final ConfigRoot INSTANCE = new ConfigRoot();


	/**
	 * Private so INSTANCE stays the one root the configs register into.
	 */
	private ConfigRoot()
	{

	}
}
