package org.dmfs.mimedir.vcard;

/**
 * The TYPE values of a TEL property, indexed by the phone types of the contacts provider.
 */
public class TelTypeParam extends TypeTable
{
	final static TelTypeParam INSTANCE = new TelTypeParam();


	public TelTypeParam()
	{
		super(new String[][] { null, { "HOME" }, { "CELL" }, { "WORK" }, { "WORK", "FAX" }, { "HOME", "FAX" }, { "PAGER" }, { "OTHER" }, null, { "CAR" },
			null, { "ISDN" }, { "MAIN" }, { "FAX" }, null, null, null, { "WORK", "CELL" }, { "WORK", "PAGER" }, null, { "MSG" } }, new String[] { null,
			"Home", "Mobile", "Work", "WorkFax", "HomeFax", "Pager", "Other", "Callback", "Car", "CompanyMain", "ISDN", "Main", "OtherFax", "Radio", "Telex",
			"TtyTdd", "WorkMobile", "WorkPager", "Assistant", "MMS" }, 7, "PREF", "VOICE");
	}
}
