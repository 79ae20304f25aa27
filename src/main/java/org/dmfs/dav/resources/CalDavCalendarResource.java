package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dmfs.android.davpush.client.PushProperties;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.calendarsync.Mutators;
import org.dmfs.dav.account.AccountProperties;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.parsing.CurrentUserPrivilegeSet;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.dav.parsing.HrefListProperty;
import org.dmfs.dav.parsing.SupportedCalendarComponentSet;
import org.dmfs.dav.parsing.TextProperty;
import org.dmfs.dav.properties.DavProperties;
import org.dmfs.dav.properties.calendarserver.CalendarServerProperties;
import org.dmfs.dav.reports.SupportedReports;
import org.dmfs.dav.sync.SyncProperties;
import org.dmfs.filter.Filter;
import org.dmfs.sources.PrincipalSource;
import org.dmfs.sources.PrincipalSources;
import org.dmfs.xml.QualifiedName;


/**
 * A calendar collection on a CalDAV server.
 */
public class CalDavCalendarResource extends AbstractCalendarResource implements Privileged, Parcelable
{
	private final static String CALDAV = "urn:ietf:params:xml:ns:caldav";

	private Uri uri;
	private String displayName;
	private String description;
	private Integer color;
	private String version;
	private String resourceId;
	private URI addMemberUrl;
	private Mutators mutators;
	private final Principal principal;

	/**
	 * The supported component types, empty if none were reported.
	 */
	private final EnumSet<ComponentType> componentTypes = EnumSet.noneOf(ComponentType.class);

	/**
	 * The privileges of the current user as "namespace:name", <code>null</code> if none were reported.
	 */
	private Set<String> privileges;

	/**
	 * The names of the reports the server supports on this calendar, <code>null</code> if none were reported.
	 */
	private Set<QualifiedName> reports;

	private String pushTopic;
	private URI pushUri;
	private Map<URI, Transport> pushTransports;


	/**
	 * Create a calendar from a PROPFIND response of a calendar home set.
	 * 
	 * @param response
	 *            The response of the calendar collection.
	 * @param principal
	 *            The principal whose home set holds the calendar, may be <code>null</code>.
	 */
	public CalDavCalendarResource(DavResponse response, Principal principal)
	{
		this.principal = principal;
		URI href = response.getHref();
		if (href == null)
		{
			throw new IllegalArgumentException("response without href");
		}
		uri = Uri.parse(href.toString());
		displayName = text(response.getProperty("displayname"));
		description = text(response.getProperty("calendar-description", CALDAV));
		color = parseColor(text(response.getProperty("calendar-color", "http://apple.com/ns/ical/")));
		version = text(response.getProperty("sync-token"));
		if (version == null)
		{
			version = text(response.getProperty("getctag", "http://calendarserver.org/ns/"));
		}
		DavProperty prop = response.getProperty("resource-id");
		if (prop instanceof HrefListProperty && !((HrefListProperty) prop).getHrefs().isEmpty())
		{
			resourceId = ((HrefListProperty) prop).getHrefs().get(0);
		}
		prop = response.getProperty("add-member");
		if (prop instanceof HrefListProperty && !((HrefListProperty) prop).getHrefs().isEmpty())
		{
			addMemberUrl = href.resolve(((HrefListProperty) prop).getHrefs().get(0));
		}
		prop = response.getProperty(SupportedCalendarComponentSet.getElementName(), CALDAV);
		if (prop instanceof SupportedCalendarComponentSet)
		{
			for (String component : ((SupportedCalendarComponentSet) prop).getComponents())
			{
				addComponent(component);
			}
		}
		prop = response.getProperty(CurrentUserPrivilegeSet.elementName());
		if (prop instanceof CurrentUserPrivilegeSet)
		{
			privileges = ((CurrentUserPrivilegeSet) prop).getPrivileges();
		}
		mutators = new Mutators((String) null);
		setFallbackName();
	}


	/**
	 * Create a calendar from a depth-0 PROPFIND response of the calendar collection itself. Its display name is the server's, <code>null</code> if
	 * the server has none.
	 * 
	 * @param response
	 *            The response of the calendar collection.
	 * @param capabilities
	 *            The OPTIONS response of the server, may be <code>null</code>.
	 */
	public CalDavCalendarResource(org.dmfs.dav.elements.DavResponse response, OptionsMethod capabilities)
	{
		this.principal = null;
		Set<QualifiedName> types = response.getProperty(AccountProperties.Aliases.calendarProperty);
		if (types == null || !types.contains(QualifiedName.get(CALDAV, "calendar")))
		{
			throw new IllegalArgumentException("not a calendar: " + response.getHref());
		}
		uri = Uri.parse(response.getHref().toString());
		displayName = response.getProperty(DavProperties.PropertyAliases.DISPLAY_NAME);
		color = parseColor(response.getProperty(AccountProperties.Aliases.calendarColorProperty));
		version = response.getProperty(SyncProperties.SyncAliases.syncProperty);
		if (version == null)
		{
			version = response.getProperty(CalendarServerProperties.calendarServerProperty);
		}
		Set<QualifiedName> privilegeNames = response.getProperty(DavProperties.PropertyAliases.CURRENT_USER_PRIVILEGE_SET);
		if (privilegeNames != null)
		{
			privileges = new HashSet<String>();
			for (QualifiedName name : privilegeNames)
			{
				privileges.add(name.toString());
			}
		}
		reports = response.getProperty(DavProperties.PropertyAliases.SUPPORTED_REPORT_SET);
		pushTopic = response.getProperty(PushProperties.ServerProperties.topic);
		pushUri = response.getProperty(PushProperties.ServerProperties.subscribeUrl);
		pushTransports = response.getProperty(PushProperties.ServerProperties.supportedTransportSet);
		mutators = new Mutators(response, capabilities);
	}


	private void setFallbackName()
	{
		if (TextUtils.isEmpty(displayName))
		{
			// use the last path segment
			List<String> segments = uri.getPathSegments();
			displayName = segments.isEmpty() ? uri.toString() : segments.get(segments.size() - 1);
		}
	}


	private void addComponent(String component)
	{
		try
		{
			componentTypes.add(ComponentType.valueOf(component.toUpperCase(Locale.ENGLISH)));
		}
		catch (IllegalArgumentException e)
		{
			// unknown component type, ignore
		}
	}


	private static String text(DavProperty prop)
	{
		return prop instanceof TextProperty ? ((TextProperty) prop).getValue() : null;
	}


	/**
	 * Returns an opaque color for "#RRGGBB" or "#RRGGBBAA", <code>null</code> for anything else.
	 */
	private static Integer parseColor(String color)
	{
		if (color == null)
		{
			return null;
		}
		color = color.trim();
		if (color.startsWith("#"))
		{
			color = color.substring(1);
		}
		try
		{
			int c = (int) Long.parseLong(color, 16);
			if (color.length() > 6)
			{
				c = c >> 8 & 0x00ffffff;
			}
			return c | 0xff000000;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}


	/**
	 * The URL to POST new members to (RFC 5995), <code>null</code> if the collection has none.
	 */
	public URI getAddMemberUrl()
	{
		return addMemberUrl;
	}


	/**
	 * The DAV:resource-id of the collection, <code>null</code> if the server didn't report one.
	 */
	public String getResourceId()
	{
		return resourceId;
	}


	/**
	 * The principal whose calendar home set holds this calendar, may be <code>null</code>.
	 */
	public Principal getPrincipal()
	{
		return principal;
	}


	@Override
	public Uri getUri()
	{
		return uri;
	}


	@Override
	public String getDescription()
	{
		return description;
	}


	@Override
	public String getDisplayName()
	{
		return displayName;
	}


	@Override
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}


	@Override
	public Integer getColor()
	{
		return color;
	}


	@Override
	public void setColor(int color)
	{
		this.color = color;
	}


	@Override
	public String getVersion()
	{
		return version;
	}


	@Override
	public Mutators getMutators()
	{
		return mutators;
	}


	@Override
	public PrincipalSource<Principal> getPrincipals()
	{
		return PrincipalSources.empty();
	}


	@Override
	public boolean matches(Filter selector)
	{
		return false;
	}


	@Override
	public boolean supportsComponent(ComponentType component)
	{
		// no reported set means all components are supported
		return componentTypes.isEmpty() || componentTypes.contains(component);
	}


	@Override
	public boolean isOnlyComponent(ComponentType component)
	{
		return componentTypes.size() == 1 && componentTypes.contains(component);
	}


	@Override
	public boolean supportsReport(SupportedReports.Report report)
	{
		return reports != null && reports.contains(report.name);
	}


	@Override
	public String getPushTopic()
	{
		return pushTopic;
	}


	/**
	 * The URL to subscribe to the push server at, <code>null</code> if the server didn't report one.
	 */
	public URI getPushUri()
	{
		return pushUri;
	}


	/**
	 * The push transports the server supports by their URI, <code>null</code> if the server didn't report any.
	 */
	public Map<URI, Transport> getPushTransports()
	{
		return pushTransports;
	}


	@Override
	public boolean hasPrivilege(Privilege privilege)
	{
		// no reported set means all privileges are granted
		String name = privilege.toString().replace('_', '-');
		return privileges == null || privileges.isEmpty() || privileges.contains("DAV:" + name) || privileges.contains("DAV::" + name)
			|| privileges.contains(name);
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof CalDavCalendarResource && uri.equals(((CalDavCalendarResource) o).uri);
	}


	@Override
	public int hashCode()
	{
		return uri.hashCode();
	}


	/**
	 * Writes what the setup screens read back from their saved state. The principal and the push transports stay behind: a sync finds them again.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(uri, flags);
		dest.writeString(displayName);
		dest.writeString(description);
		dest.writeValue(color);
		dest.writeString(version);
		dest.writeString(resourceId);
		dest.writeString(addMemberUrl == null ? null : addMemberUrl.toString());
		dest.writeString(mutators == null ? null : mutators.toString());
		ArrayList<String> components = new ArrayList<String>();
		for (ComponentType type : componentTypes)
		{
			components.add(type.name());
		}
		dest.writeStringList(components);
		dest.writeStringList(privileges == null ? null : new ArrayList<String>(privileges));
		ArrayList<String> reportNames = null;
		if (reports != null)
		{
			reportNames = new ArrayList<String>();
			for (QualifiedName report : reports)
			{
				reportNames.add(report.namespace);
				reportNames.add(report.name);
			}
		}
		dest.writeStringList(reportNames);
		dest.writeString(pushTopic);
		dest.writeString(pushUri == null ? null : pushUri.toString());
	}


	private CalDavCalendarResource(Parcel in)
	{
		principal = null;
		uri = in.readParcelable(Uri.class.getClassLoader());
		displayName = in.readString();
		description = in.readString();
		color = (Integer) in.readValue(Integer.class.getClassLoader());
		version = in.readString();
		resourceId = in.readString();
		String addMember = in.readString();
		addMemberUrl = addMember == null ? null : URI.create(addMember);
		String mutatorsJson = in.readString();
		mutators = mutatorsJson == null ? null : new Mutators(mutatorsJson);
		for (String type : in.createStringArrayList())
		{
			componentTypes.add(ComponentType.valueOf(type));
		}
		List<String> privilegeList = in.createStringArrayList();
		privileges = privilegeList == null ? null : new HashSet<String>(privilegeList);
		List<String> reportNames = in.createStringArrayList();
		if (reportNames != null)
		{
			reports = new HashSet<QualifiedName>();
			for (int i = 0; i + 1 < reportNames.size(); i += 2)
			{
				reports.add(QualifiedName.get(reportNames.get(i), reportNames.get(i + 1)));
			}
		}
		pushTopic = in.readString();
		String push = in.readString();
		pushUri = push == null ? null : URI.create(push);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	public final static Parcelable.Creator<CalDavCalendarResource> CREATOR = new Parcelable.Creator<CalDavCalendarResource>()
	{
		@Override
		public CalDavCalendarResource createFromParcel(Parcel in)
		{
			return new CalDavCalendarResource(in);
		}


		@Override
		public CalDavCalendarResource[] newArray(int size)
		{
			return new CalDavCalendarResource[size];
		}
	};
}
