package org.dmfs.mimedir.vcard;

/**
 * Maps website types to the labels of URL properties.
 */
public final class UrlTypes
{
	private UrlTypes()
	{
	}


	/**
	 * Return the website type of a label, 0 for a custom label.
	 */
	public static int typeFromLabel(String label)
	{
		return UrlTypeParam.INSTANCE.typeFromLabel(label);
	}


	/**
	 * Return the custom type name in a label.
	 */
	public static String customTypeFromLabel(String label)
	{
		return UrlTypeParam.INSTANCE.customTypeFromLabel(label);
	}


	/**
	 * Return the label a website type needs or <code>null</code> if the TYPE parameter tells it.
	 */
	public static String toLabel(int type, String customType)
	{
		return UrlTypeParam.INSTANCE.toLabel(type, customType);
	}
}
