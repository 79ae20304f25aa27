package org.dmfs.mimedir.vcard;

import java.util.Set;


/**
 * Maps relation types to the labels and TYPE values of X-ABRELATEDNAMES properties.
 */
public final class RelatedNameTypes
{
	private RelatedNameTypes()
	{
	}


	/**
	 * Return the relation type of a label, 0 for a custom label.
	 */
	public static int typeFromLabel(String label)
	{
		return RelatedTypeParam.INSTANCE.typeFromLabel(label);
	}


	/**
	 * Return the custom type name in a label.
	 */
	public static String customTypeFromLabel(String label)
	{
		return RelatedTypeParam.INSTANCE.customTypeFromLabel(label);
	}


	/**
	 * Return the label a relation type needs or <code>null</code> if the TYPE parameter tells it.
	 */
	public static String toLabel(int type, String customType)
	{
		return RelatedTypeParam.INSTANCE.toLabel(type, customType);
	}


	/**
	 * Return the custom type name in the given TYPE values.
	 */
	public static String customTypeFromTypes(Set<String> types)
	{
		return RelatedTypeParam.INSTANCE.customTypeFromTypes(types);
	}


	/**
	 * Return the relation type to write to the TYPE parameter for a custom type.
	 */
	public static int typeFromCustomType(String customType)
	{
		return RelatedTypeParam.INSTANCE.typeFromCustomType(customType);
	}
}
