package org.dmfs.mimedir.vcard;

import java.util.Set;


/**
 * Maps phone types to the labels and TYPE values of TEL properties.
 */
public final class PhoneTypes
{
	private PhoneTypes()
	{
	}


	/**
	 * Return the phone type of a label, 0 for a custom label.
	 */
	public static int typeFromLabel(String label)
	{
		return TelTypeParam.INSTANCE.typeFromLabel(label);
	}


	/**
	 * Return the custom type name in a label.
	 */
	public static String customTypeFromLabel(String label)
	{
		return TelTypeParam.INSTANCE.customTypeFromLabel(label);
	}


	/**
	 * Return the label a phone type needs or <code>null</code> if the TYPE parameter tells it.
	 */
	public static String toLabel(int type, String customType)
	{
		return TelTypeParam.INSTANCE.toLabel(type, customType);
	}


	/**
	 * Return the custom type name in the given TYPE values.
	 */
	public static String customTypeFromTypes(Set<String> types)
	{
		return TelTypeParam.INSTANCE.customTypeFromTypes(types);
	}


	/**
	 * Return the phone type to write to the TYPE parameter for a custom type.
	 */
	public static int typeFromCustomType(String customType)
	{
		return TelTypeParam.INSTANCE.typeFromCustomType(customType);
	}
}
