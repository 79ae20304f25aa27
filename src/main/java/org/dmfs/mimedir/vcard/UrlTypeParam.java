package org.dmfs.mimedir.vcard;

/**
 * The TYPE values of a URL property, indexed by the website types of the contacts provider.
 */
public class UrlTypeParam extends TypeTable
{
	final static UrlTypeParam INSTANCE = new UrlTypeParam();


	public UrlTypeParam()
	{
		super(new String[][] { null, null, null, null, { "HOME" }, { "WORK" }, null, { "OTHER" } }, new String[] { null, "HomePage", "Blog", "Profile",
			"Home", "Work", "FTP", "Other" }, 7, "PREF");
	}
}
