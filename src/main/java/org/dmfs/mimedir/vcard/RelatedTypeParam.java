package org.dmfs.mimedir.vcard;

/**
 * The TYPE values of an X-ABRELATEDNAMES property, indexed by the relation types of the contacts provider.
 */
public class RelatedTypeParam extends TypeTable
{
	final static RelatedTypeParam INSTANCE = new RelatedTypeParam();


	public RelatedTypeParam()
	{
		super(new String[][] { null, { "ASSISTANT" }, { "BROTHER" }, { "CHILD" }, { "PARTNER" }, { "FATHER" }, { "FRIEND" }, { "MANAGER" },
			{ "MOTHER" }, { "PARENT" }, null, { "REFERRED-BY" }, { "RELATIVE" }, { "SISTER" }, { "SPOUSE" } }, new String[] { null, "Assistant",
			"Brother", "Child", "DomesticPartner", "Father", "Friend", "Manager", "Mother", "Parent", "Partner", "ReferredBy", "Relative", "Sister",
			"Spouse" }, 12, "PREF");
	}
}
