package org.dmfs.dav.parsing;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles current-user-privilege-set DAV properties.
 * 
 */
public class CurrentUserPrivilegeSet extends DavProperty
{
	static
	{
		DavProperty.register(elementName(), "DAV:", CurrentUserPrivilegeSet.class);
	}

	/**
	 * 0 = outside the property, 1 = inside it, 2 = inside privilege, 3 = inside the element naming
	 * the privilege.
	 */
	private int state = 0;
	private Set<String> privileges = new HashSet<String>();


	public static String elementName()
	{
		return "current-user-privilege-set";
	}


	public CurrentUserPrivilegeSet()
	{
		super(elementName(), "DAV:");
	}


	@Override
	public void endElement(String namespace, String name, String qName) throws SAXException
	{
		switch (state)
		{
			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");

			case 1: // in current user privilege set
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("current-user-privilege-set"))
				{
					state = 0;
				}
				break;

			case 2: // in privilege
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("privilege"))
				{
					state = 1;
				}
				break;

			case 3: // in a child tag of privilege
				state = 2;
				break;

		}
	}


	@Override
	public void startElement(String namespace, String name, String qName, Attributes atts) throws SAXException
	{

		switch (state)
		{
			case 0: // outside current user privilege set
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("current-user-privilege-set"))
				{
					state = 1;
				}
				break;
			case 1: // inside current user privilege set
				if (namespace.equals("DAV:") && name.equalsIgnoreCase("privilege"))
				{
					state = 2;
				}
				else
				{
					// Other children of the set are skipped and leave the state unchanged.
					return;
				}
				break;

			case 2: // inside privilege
				// The privilege is stored as the child's lowercased local name without its
				// namespace, e.g. <D:Write-Content/> gives "write-content".
				privileges.add(name.toLowerCase());
				state = 3;
				break;

			case 3: // inside any child tag of privilege
				// A privilege holds exactly one element with no nesting below it.
				throw new SAXException("unxecpected child node of privilege");
		}

	}


	@Override
	public void inheritFrom(DavProperty property)
	{
		super.inheritFrom(property);

		if (CurrentUserPrivilegeSet.class.isInstance(property))
		{
			// Adds to the existing privileges, so the result is the union of both sets.
			privileges.addAll(((CurrentUserPrivilegeSet) property).privileges);
		}
	}


	@Override
	public void characters(char[] chars, int start, int length)
	{
		// we don't expect to receive text inside current-user-privilege-set
	}


	/**
	 * Returns a set of privileges.
	 * 
	 * @return the privileges
	 */
	public Set<String> getPrivileges()
	{
		return privileges;
	}

}
