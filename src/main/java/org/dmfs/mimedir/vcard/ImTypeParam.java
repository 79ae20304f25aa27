package org.dmfs.mimedir.vcard;

/**
 * The TYPE values of instant messaging properties, indexed by the IM types of the contacts provider, and the mapping of IM protocols to vCard properties,
 * X-SERVICE-TYPE values and IMPP URI schemes.
 */
public class ImTypeParam extends TypeTable
{
	/**
	 * Per protocol of the contacts provider (AIM = 0 … NETMEETING = 8): the vCard property, the X-SERVICE-TYPE value and the URI scheme.
	 */
	private final static String[][] PROTOCOLS = { { "X-AIM", "AIM", "aim" }, { "X-MSN", "MSN", "msnim" }, { "X-YAHOO", "Yahoo", "ymsgr" },
		{ "X-SKYPE", "Skype", "skype" }, { "X-QQ", "QQ", "qq" }, { null, "GoogleTalk", "gtalk" }, { "X-ICQ", "ICQ", "icq" },
		{ "X-JABBER", "Jabber", "xmpp" }, { null, "NetMeeting", "callto" } };


	public ImTypeParam()
	{
		super(new String[][] { null, { "HOME" }, { "WORK" }, { "OTHER" } }, new String[] { null, "Home", "Work", "Other" }, 3, "PREF");
	}


	/**
	 * Return the protocol given by a property name, an X-SERVICE-TYPE value or a URI scheme (in this order), -1 for a custom protocol.
	 */
	public static int getProtocol(String uriScheme, String xServiceType, String propertyName)
	{
		if (propertyName != null)
		{
			if ("X-SKYPE-USERNAME".equalsIgnoreCase(propertyName))
			{
				return 3;
			}
			return find(0, propertyName);
		}
		if (xServiceType != null)
		{
			return find(1, xServiceType);
		}
		return uriScheme == null ? -1 : find(2, uriScheme);
	}


	private static int find(int column, String value)
	{
		for (int i = 0; i < PROTOCOLS.length; ++i)
		{
			if (value.equalsIgnoreCase(PROTOCOLS[i][column]))
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Return the name of a custom protocol: the X-SERVICE-TYPE value if there is one, else the URI scheme or property name (without an "X-" prefix).
	 */
	public static String getCustomProtocol(String schemeOrName, String xServiceType)
	{
		if (xServiceType != null)
		{
			return xServiceType;
		}
		return schemeOrName != null && schemeOrName.regionMatches(true, 0, "X-", 0, 2) ? schemeOrName.substring(2) : schemeOrName;
	}


	/**
	 * Tells whether the given property is a protocol specific IM property (like "X-JABBER").
	 */
	public static boolean isImProperty(String name)
	{
		if (name == null)
		{
			return false;
		}
		if (find(0, name) >= 0)
		{
			return true;
		}
		for (String property : new String[] { "X-SKYPE-USERNAME", "X-TWITTER", "X-GROUPWISE", "X-GADUGADU" })
		{
			if (property.equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Return the protocol specific property for a protocol, <code>null</code> if there is none.
	 */
	public static String getPropertyName(int protocol, String serviceType)
	{
		if (protocol >= 0 && protocol < PROTOCOLS.length)
		{
			return PROTOCOLS[protocol][0];
		}
		String name = serviceType == null ? null : "X-" + serviceType.toUpperCase();
		return isImProperty(name) ? name : null;
	}


	/**
	 * Return the X-SERVICE-TYPE value for a protocol, the custom service type for a custom protocol.
	 */
	public static String getServiceType(int protocol, String serviceType)
	{
		if (protocol >= 0 && protocol < PROTOCOLS.length)
		{
			return PROTOCOLS[protocol][1];
		}
		return serviceType;
	}


	/**
	 * Return the IMPP URI prefix (scheme and colon) for an X-SERVICE-TYPE value.
	 */
	public static String getUriPrefix(String serviceType)
	{
		int protocol = serviceType == null ? -1 : find(1, serviceType);
		return (protocol >= 0 ? PROTOCOLS[protocol][2] : "im") + ":";
	}
}
