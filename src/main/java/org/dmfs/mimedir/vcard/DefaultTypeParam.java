package org.dmfs.mimedir.vcard;

/**
 * The TYPE values of an EMAIL property, indexed by the email types of the contacts provider.
 */
public class DefaultTypeParam extends TypeTable
{
	final static DefaultTypeParam INSTANCE = new DefaultTypeParam();


	public DefaultTypeParam()
	{
		super(new String[][] { null, { "HOME" }, { "WORK" }, { "OTHER" }, { "CELL" } }, new String[] { null, "Home", "Work", "Other", "Mobile" }, 3, "PREF",
			"INTERNET", "X400");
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
