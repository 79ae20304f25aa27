/*
 * Builds an addressbook description from one DavResponse, copying its href, names, supported
 * report set, privileges and push properties into fields, and makes it Parcelable. The getters
 * return those fields, while hasPrivilege and hasComponent query the two QualifiedName sets. Only
 * the Uri, name, display name and the two sets are written to and read back from a Parcel.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.android.davpush.client.PushProperties;
import org.dmfs.android.davpush.client.Transport;
import org.dmfs.android.servicediscovery.AbstractResource;
import org.dmfs.dav.elements.DavResponse;
import org.dmfs.dav.properties.DavProperties;
import org.dmfs.dav.sync.SyncProperties;
import org.dmfs.xml.QualifiedName;

/**
 * A user's addressbook.
 */
public class CardDavAddressbookResource extends AbstractResource implements Parcelable, Privileged, DisplayNamed
{
	private String name;
	private Uri uri;
	private String owner;
	private URI ownerUri;
	private String displayName;
	private Set<QualifiedName> components;
	private Set<QualifiedName> privileges;

	private Map<URI, Transport> settings;

	/**
	 * Used by CREATOR, which then fills the fields through readFromParcel.
	 */
	private CardDavAddressbookResource()
	{
	}

	public CardDavAddressbookResource(DavResponse response)
	{
		loadFromResponse(response);
	}

	private void loadFromResponse(DavResponse response)
	{
		// Only a response whose status is -1 is accepted; any other status throws
		// IllegalArgumentException.
		if (response.getStatus() != -1)
		{
			throw new IllegalArgumentException("Can not create resource from error response");
		}

		String str = response.getHref().toString();
		// Forces a trailing slash, so hrefs ending in work and in work/ give the same Uri.
		uri = Uri.parse(str.endsWith("/") ? str : str + "/");

		name = response.getProperty(DavProperties.PropertyAliases.DISPLAY_NAME);

		if (TextUtils.isEmpty(name))
		{
			// fall back to the last path segment
			str = uri.getPath();
			// Drops one trailing slash and keeps the last segment, so path /books/work/ gives
			// /books/work and then the name work.
			str = str.substring(0, str.length() - (str.endsWith("/") ? 1 : 0));
			name = str.substring(str.lastIndexOf("/") + 1);
		}

		components = response.getProperty(DavProperties.PropertyAliases.SUPPORTED_REPORT_SET);

		displayName = response.getProperty(DavProperties.PropertyAliases.DISPLAY_NAME);
		// An empty or one-character display name is replaced by the sync property value.
		if (TextUtils.isEmpty(displayName) || displayName.length() < 2)
		{
			displayName = response.getProperty(SyncProperties.SyncAliases.syncProperty);
		}

		privileges = response.getProperty(DavProperties.PropertyAliases.CURRENT_USER_PRIVILEGE_SET);

		owner = response.getProperty(PushProperties.ServerProperties.topic);

		URI subscribeUri = response.getProperty(PushProperties.ServerProperties.subscribeUrl);

		if (subscribeUri != null)
		{
			// The subscribe URL is resolved against the response href, so a relative one becomes
			// absolute.
			ownerUri = response.getHref().resolve(subscribeUri);
		}

		settings = response.getProperty(PushProperties.ServerProperties.supportedTransportSet);
	}

	@Override
	public Uri getUri()
	{
		return uri;
	}

	public static final Parcelable.Creator<CardDavAddressbookResource> CREATOR = new Parcelable.Creator<CardDavAddressbookResource>() {
		public CardDavAddressbookResource createFromParcel(Parcel in)
		{
			CardDavAddressbookResource result = new CardDavAddressbookResource();
			result.readFromParcel(in);
			return result;
		}

		public CardDavAddressbookResource[] newArray(int size)
		{
			return new CardDavAddressbookResource[size];
		}
	};

	public void readFromParcel(Parcel in)
	{
		uri = in.readParcelable(getClass().getClassLoader());
		name = in.readString();
		displayName = in.readString();
		int cnt = in.readInt();
		// A zero count leaves the set null, which hasComponent reads as no component and isAllowed
		// reads as everything allowed.
		if (cnt > 0)
		{
			components = new HashSet<QualifiedName>(16);
			for (int i = 0; i < cnt; ++i)
				components.add(QualifiedName.get(in.readString(), in.readString()));
		}
		cnt = in.readInt();
		if (cnt > 0)
		{
			privileges = new HashSet<QualifiedName>(16);
			for (int i = 0; i < cnt; ++i)
				privileges.add(QualifiedName.get(in.readString(), in.readString()));
		}
	}

	@Override
	public boolean hasPrivilege(Privilege privilege)
	{
		// Maps the enum name to a DAV element, so write_content becomes DAV:write-content.
		return isAllowed(QualifiedName.get("DAV:", privilege.toString().replace('_', '-')));
	}

	public boolean isAllowed(QualifiedName right)
	{
		// A missing or empty privilege set grants every privilege.
		return privileges == null || privileges.size() == 0 || privileges.contains(right);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public boolean hasComponent(QualifiedName rs)
	{
		return components != null && components.contains(rs);
	}

	public String getOwner()
	{
		return owner;
	}

	public URI getOwnerUri()
	{
		return ownerUri;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public Map<URI, Transport> getSettings()
	{
		return settings;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(uri, flags);
		dest.writeString(name);
		dest.writeString(displayName);
		// Writes a count and then namespace/name pairs; a null set is written as count 0 and is
		// read back as null.
		if (components != null)
		{
			dest.writeInt(components.size());
			for (QualifiedName cs : components)
			{
				dest.writeString(cs.namespace);
				dest.writeString(cs.name);
			}
		}
		else
		{
			dest.writeInt(0);
		}

		if (privileges != null)
		{
			dest.writeInt(privileges.size());
			for (QualifiedName cs : privileges)
			{
				dest.writeString(cs.namespace);
				dest.writeString(cs.name);
			}
		}
		else
		{
			dest.writeInt(0);
		}
	}
}
