package org.dmfs.mimedir.vcard;

/**
 * The TYPE values of an ADR property, indexed by the postal address types of the contacts provider.
 */
public class AddressTypeParam extends TypeTable
{
	final static AddressTypeParam INSTANCE = new AddressTypeParam();


	public AddressTypeParam()
	{
		super(new String[][] { null, { "HOME" }, { "WORK" }, { "OTHER" } }, new String[] { null, "Home", "Work", "Other" }, 3, "PREF", "POSTAL", "PARCEL",
			"DOM", "INTL");
	}


	/**
	 * Return the type of a label, 0 for a custom label.
	 */
	public static int parseType(String label)
	{
		return INSTANCE.typeFromLabel(label);
	}


	/**
	 * Return the custom name in a label.
	 */
	public static String parseCustomLabel(String label)
	{
		return INSTANCE.customTypeFromLabel(label);
	}


	/**
	 * Return the label a type needs or <code>null</code> if the TYPE parameter tells it.
	 */
	public static String toParamValue(int type, String customLabel)
	{
		return INSTANCE.toLabel(type, customLabel);
	}
}
