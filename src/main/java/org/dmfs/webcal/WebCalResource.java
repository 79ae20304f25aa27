package org.dmfs.webcal;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.dmfs.calendarsync.Mutators;
import org.dmfs.dav.parsing.DavProperty;
import org.dmfs.dav.parsing.DavResponse;
import org.dmfs.dav.parsing.HrefListProperty;
import org.dmfs.dav.parsing.ResourceType;
import org.dmfs.dav.parsing.SupportedCalendarComponentSet;
import org.dmfs.dav.parsing.TextProperty;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.Principal;
import org.dmfs.log.Log2;
import org.dmfs.sources.PrincipalSource;
import org.dmfs.sources.PrincipalSources;
import org.dmfs.filter.Filter;
import compat.calendar.common.Duration;

/**
 * A resource representing a web calendar.
 */
public class WebCalResource extends AbstractCalendarResource implements Parcelable
{
	/**
	 * The URL of the calendar resource.
	 */
	private Uri uri;

	/**
	 * The file storing the downloaded version of the resource.
	 */
	private String dataFile;

	private String displayName;

	/**
	 * The last-modified time of the remote resource as reported by the server.
	 */
	private long remoteTime = -1;

	/**
	 * The ETag of the resource as reported by the server.
	 */
	private String serverEtag;

	/**
	 * The etag as stored in the database.
	 */
	private String storedEtag;

	/**
	 * The time the data was downloaded.
	 */
	private long lastDownload = -1;

	/**
	 * The time when we checked the server.
	 */
	private long lastHead = -1;

	/**
	 * The expiry time.
	 */
	private long expiryTime = -1;

	/**
	 * The refresh rate in milliseconds.
	 */
	private long refreshRate = 60 * 60 * 1000;

	/**
	 * true if this resource is managed by this application
	 */
	private boolean managed = false;

	/**
	 * The account associated with this resource, may be null.
	 */
	private Account account;

	/**
	 * The WebCal color.
	 */
	private Integer color = null;

	/**
	 * The supported component types, null or empty if none were reported.
	 */
	private EnumSet<ComponentType> componentTypes = null;


	/**
	 * loadFromCursor reads these columns by index, so their order here must not change.
	 */
	private final static String[] PROJECTION = { "uri", "data_file", "display_name", "data_file_etag", "last_download", "last_head", "expiry_time",
		"refresh_rate", "account_name", "account_type", "managed" };


	/**
	 * Load a {@link WebCalResource} with the given URI from the db or create a new one if there is none.
	 */
	public static WebCalResource fromUri(Context ctx, Uri Uri)
	{
		WebCalResource resource;

		WebCalDatabaseHelper dbHelper = new WebCalDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("webcals", PROJECTION, "uri =?", new String[] { Uri.toString() }, null, null, null);

		try
		{
			// A resource is loaded only when exactly one row matches. If there are zero or several
			// matching rows, a fresh resource with a derived data file is created instead.
			if (c != null && c.getCount() == 1 && c.moveToFirst())
			{
				resource = new WebCalResource(ctx, c);
			}
			else
			{
				resource = new WebCalResource(ctx, Uri);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			db.close();
		}
		return resource;
	}

	/**
	 * Create a new {@link WebCalResource} from an {@link DavResponse}. If a resource with that URI exists in the database its values are loaded, except for
	 * the refresh rate and a non-empty display name from the response. Throws if the response doesn't contain a webcal URL.
	 */
	public static WebCalResource fromResponse(Context ctx, DavResponse response)
	{
		WebCalResource resource = new WebCalResource(ctx, response);
		WebCalDatabaseHelper dbHelper = new WebCalDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("webcals", PROJECTION, "uri =?", new String[] { resource.uri.toString() }, null, null, null);
		try
		{
			if (c != null && c.getCount() == 1 && c.moveToFirst())
			{
				// keep the display name if it's non-empty
				String displayName = resource.displayName;
				// loadFromCursor overwrites every loaded field, so these two values are saved
				// first and restored afterwards. The response's refresh rate always wins, even
				// when it is only the one hour default. The display name wins only when it is
				// non-empty.
				long refreshRate = resource.refreshRate;

				resource.loadFromCursor(c);

				if (!TextUtils.isEmpty(displayName))
				{
					resource.displayName = displayName;
				}
				resource.refreshRate = refreshRate;
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			db.close();
		}
		return resource;
	}


	private WebCalResource()
	{

	}

	private WebCalResource(Context ctx, Cursor c)
	{
		File cacheDir = ctx.getCacheDir();
		File webcalsDir = new File(cacheDir, "webcals");

		if (!webcalsDir.exists())
		{
			webcalsDir.mkdirs();
		}

		loadFromCursor(c);
	}

	private WebCalResource(Context ctx, Uri uri)
	{
		this.uri = uri;

		File cacheDir = ctx.getCacheDir();
		File webcalsDir = new File(cacheDir, "webcals");

		if (!webcalsDir.exists())
		{
			webcalsDir.mkdirs();
		}

		dataFile = new File(webcalsDir, this.uri.toString().replaceAll("[:/?]", "_")).getAbsolutePath();
	}

	/**
	 * Create a new {@link WebCalResource} from a {@link DavResponse}.
	 */
	private WebCalResource(Context ctx, DavResponse response)
	{
		loadFromResponse(response);

		// Without a source href there is no URI, and the resource cannot be used.
		if (uri == null)
		{
			throw new IllegalArgumentException("No webcal url found in response.");
		}
		File cacheDir = ctx.getCacheDir();
		File webcalsDir = new File(cacheDir, "webcals");

		if (!webcalsDir.exists())
		{
			webcalsDir.mkdirs();
		}

		dataFile = new File(webcalsDir, uri.toString().replaceAll("[:/]", "_")).getAbsolutePath();
	}

	private void loadFromCursor(Cursor c)
	{
		this.uri = Uri.parse(c.getString(0));
		this.dataFile = c.getString(1);
		this.displayName = c.getString(2);
		this.storedEtag = c.getString(3);
		this.lastDownload = c.getLong(4);
		this.lastHead = c.getLong(5);
		this.expiryTime = c.getLong(6);
		this.refreshRate = c.getLong(7);
		// Indices follow PROJECTION: 8 and 9 hold the account, 10 holds the managed flag. An
		// account is set only when both name and type are present.
		this.managed = c.getInt(10) != 0;
		String accountName = c.getString(8);
		String accountType = c.getString(9);
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}
	}

	private void loadFromResponse(DavResponse response)
	{


		// load a resource that has collection and subscribed resource type
		ResourceType rt = (ResourceType) response.getProperty("resourcetype");
		if (rt != null
			&& (rt.hasType("DAV::collection") || rt.hasType(":collection")) && rt.hasType("http://calendarserver.org/ns/:subscribed"))
		{

			// get the calendarserver.org source url
			DavProperty prop = response.getProperty("source", "http://calendarserver.org/ns/");
			if (prop instanceof HrefListProperty)
			{
				HrefListProperty bareProp = (HrefListProperty) prop;
				List<String> hrefs = bareProp.getHrefs();
				if (hrefs != null && hrefs.size() > 0)
				{
					String value = hrefs.get(0);
					this.uri = Uri.parse(value.startsWith("webcal") ? "http" + value.substring(6) : value);
					Log2.debug("WebCalResource", "got subscription uri " + uri);
				}
			}

			// get the apple refresh rate
			prop = response.getProperty("refreshrate", "http://apple.com/ns/ical/");
			if (prop instanceof TextProperty)
			{
				TextProperty bareProp = (TextProperty) prop;
				String duration = bareProp.getValue();
				if (duration != null)
				{
					try
					{
						Duration dur = new Duration();
						dur.parse(duration);
						// Only a duration with a positive sign replaces the refresh rate.
						// Otherwise the one hour default or the loaded value stays.
						if (dur.sign > 0)
						{
							this.refreshRate = dur.toMillis();
							Log2.debug("WebCalResource", "storing refresh rate  " + duration);
						}
						else
						{
							Log2.debug("WebCalResource", "ignoring negative refresh reate " + duration);
						}
					}
					catch (ParseException e)
					{
						Log2.debug("WebCalResource", "could not parse duration " + duration);
					}
				}
			}

			// get the display name
			prop = response.getProperty("displayname");
			if (prop instanceof TextProperty)
			{
				TextProperty bareProp = (TextProperty) prop;
				this.displayName = bareProp.getValue();
			}

			if (TextUtils.isEmpty(displayName))
			{
				// if we still have no display name use the last segment of the URL as display name
				String path = uri.getPath();

				// strip last / if present
				path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));

				// Example: path "/cals/work/" is trimmed to "/cals/work", which gives the display
				// name "work".
				this.displayName = path.substring(path.lastIndexOf("/") + 1);
			}

			// get the apple calendar color
			prop = response.getProperty("calendar-color", "http://apple.com/ns/ical/");
			if (prop instanceof TextProperty)
			{
				TextProperty bareProp = (TextProperty) prop;
				this.color = parseColor(bareProp.getValue());
			}

			// get the caldav components set
			prop = response.getProperty(SupportedCalendarComponentSet.getElementName(), "urn:ietf:params:xml:ns:caldav");
			if (prop instanceof SupportedCalendarComponentSet)
			{
				SupportedCalendarComponentSet bareProp = (SupportedCalendarComponentSet) prop;

				componentTypes = EnumSet.noneOf(ComponentType.class);

				for (String component : bareProp.getComponents())
				{
					try
					{
						// in case of case sensitive comparison
						componentTypes.add(ComponentType.valueOf(component));
					}
					catch (IllegalArgumentException e1)
					{
						try
						{
							// in case of upper case comparison
							componentTypes.add(ComponentType.valueOf(component.toUpperCase(Locale.ENGLISH)));
						}
						catch (IllegalArgumentException e)
						{
							Log2.error("WebCalResource", "unknown component type " + component);
						}
					}
				}
			}

			// Only resources with an accepted resource type are marked managed. Any other case
			// throws below.
			this.managed = true;
		}
		else if (rt != null)
		{
			throw new IllegalArgumentException("not a valid subscription resource type in: " + TextUtils.join(" ", rt.getTypes()));
		}
		else
		{
			throw new IllegalArgumentException("no resource types have been reported");
		}
	}

	/**
	 * Parse a color and return its Android color code.
	 */
	private Integer parseColor(String colorString)
	{
		if (colorString == null)
		{
			return null;
		}
		else
		{
			if (colorString.startsWith("#"))
			{
				colorString = colorString.substring(1);
			}

			try
			{
				// Hex digits are read as a long so values with the top bit set, such as 8-digit
				// colors, parse without overflow; the cast then keeps the low 32 bits.
				int c = (int) Long.parseLong(colorString, 16);
				if (colorString.length() > 6)
				{
					c = c >> 8 & 0x00ffffff;
				}
				// Alpha is always forced to opaque. Example: "#ff8800" gives 0xffff8800.
				c = c | 0xff000000;
				return c;
			}
			catch (NumberFormatException e)
			{
				Log2.warn("WebCalResource", "error in color " + colorString);
			}
		}
		return null;
	}

	private long computeExpiry()
	{
		// An explicit expiry takes precedence. Otherwise the expiry is last download plus refresh
		// rate, for example 1000 + 3600000 = 3601000. The result is -1 when neither is known.
		return expiryTime > 0 ? expiryTime : (lastDownload > 0 ? lastDownload + refreshRate : -1);
	}

	@Override
	public Uri getUri()
	{
		return uri;
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	/**
	 * Set the color of the webcal. (Use {@linkplain #getColor()} to get the last parsed color.)
	 */
	@Override
	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Whether this is a managed resource.
	 */
	public boolean isManaged()
	{
		return managed;
	}

	/**
	 * Set the last-modified time as reported by the server.
	 */
	void setRemoteTime(long remoteTime)
	{
		this.remoteTime = remoteTime;
	}

	/**
	 * Set the account of the resource.
	 */
	public void setAccount(Account account)
	{
		this.account = account;
	}

	/**
	 * Save the resource to the database.
	 */
	public void save(Context ctx)
	{
		WebCalDatabaseHelper dbHelper = new WebCalDatabaseHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("uri", uri.toString());

		if (account != null)
		{
			values.put("account_name", account.name);
			values.put("account_type", account.type);
		}

		values.put("data_file", dataFile);
		values.put("display_name", displayName);
		values.put("data_file_etag", storedEtag);
		values.put("last_download", lastDownload);
		values.put("last_head", lastHead);
		values.put("expiry_time", expiryTime);
		values.put("refresh_rate", refreshRate);
		values.put("managed", managed ? 1 : 0);
		// Any row that conflicts on a unique column is replaced as a whole. When there is no
		// account, the account columns are not written.
		db.insertWithOnConflict("webcals", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	@Override
	public Mutators getMutators()
	{
		return new Mutators(null);
	}

	@Override
	public PrincipalSource<Principal> getPrincipals()
	{
		return PrincipalSources.empty();
	}

	@Override
	public int describeContents()
	{
		return 0;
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

	void setLastDownload(long lastDownload)
	{
		this.lastDownload = lastDownload;
	}

	void setLastHead(long lastHead)
	{
		this.lastHead = lastHead;
	}

	void setExpiryTime(long expiryTime)
	{
		this.expiryTime = expiryTime;
	}

	void setStoredEtag(String storedEtag)
	{
		this.storedEtag = storedEtag;
	}

	void setServerEtag(String serverEtag)
	{
		this.serverEtag = serverEtag;
	}

	long getLastDownload()
	{
		return this.lastDownload;
	}

	long getLastHead()
	{
		return this.lastHead;
	}

	File getDataFile()
	{
		return new File(dataFile);
	}

	public String getStoredEtag()
	{
		return storedEtag;
	}

	public void setRefreshRate(long millis)
	{
		this.refreshRate = millis;
	}

	@Override
	public String getVersion()
	{
		long expiry = computeExpiry();
		// return etag if present
		if (serverEtag != null)
		{
			return serverEtag;
		}
		// return last remote modification time if present
		else if (remoteTime > 0)
		{
			return Long.toString(remoteTime);
		}
		// otherwise use expiry time or last download date
		else
		{
			// While the expiry lies in the future, the version stays at the last download time.
			// After that it switches to the expiry value, or to "-1" when no expiry is known.
			return Long.toString(expiry > System.currentTimeMillis() ? lastDownload : expiry);
		}
	}

	@Override
	public boolean matches(Filter selector)
	{
		return false;
	}

	@Override
	public Integer getColor()
	{
		return color;
	}

	@Override
	public boolean supportsComponent(ComponentType component)
	{
		// A null or empty set means every component type is treated as supported.
		return componentTypes == null || componentTypes.size() == 0 || componentTypes.contains(component);
	}

	@Override
	public boolean isOnlyComponent(ComponentType component)
	{
		// True only when exactly one type was reported and it is the given one.
		return componentTypes != null && componentTypes.size() == 1 && supportsComponent(component);
	}


	/**
	 * Checks if this {@link WebCalResource} needs to be downloaded. This is the case if there is no data-file or if the webcal has changed or expired.
	 */
	boolean isStale()
	{
		File f = new File(dataFile);
		// A missing data file counts as stale before any etag or time is checked.
		if (!f.isFile())
		{
			// consider resources without local source stale
			return true;
		}
		if (serverEtag != null)
		{
			// we have an etag, compare with stored etag
			return !serverEtag.equals(storedEtag);
		}
		else if (remoteTime > 0)
		{
			// we have no etag but a remote time, compare with last download
			return remoteTime > lastDownload;
		}
		else if (expiryTime > 0)
		{
			// we have an expiry time, compare with current time
			return expiryTime < System.currentTimeMillis();
		}
		else
		{
			// we don't have a server etag or expiry time. Compare last download time
			// + the refresh rate with the current time and return stale if it's in the past.
			return (lastDownload + refreshRate) < System.currentTimeMillis();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Fields are written in a fixed order that readFromParcel must read back in the same
		// order.
		dest.writeParcelable(uri, flags);
		dest.writeString(dataFile);
		dest.writeString(displayName);
		dest.writeString(serverEtag);
		dest.writeString(storedEtag);
		dest.writeLong(lastDownload);
		dest.writeLong(lastHead);
		dest.writeLong(expiryTime);
		dest.writeLong(refreshRate);
		dest.writeInt(managed ? 1 : 0);
		if (account != null)
		{
			dest.writeString(account.name);
			dest.writeString(account.type);
		}
		else
		{
			// Two nulls are written so the reader always consumes exactly two strings for the
			// account.
			dest.writeString(null);
			dest.writeString(null);
		}
	}

	public void readFromParcel(Parcel in)
	{
		// The class loader is passed so the Uri can be recreated.
		uri = in.readParcelable(this.getClass().getClassLoader());
		dataFile = in.readString();
		displayName = in.readString();
		serverEtag = in.readString();
		storedEtag = in.readString();
		lastDownload = in.readLong();
		lastHead = in.readLong();
		expiryTime = in.readLong();
		refreshRate = in.readLong();
		managed = in.readInt() != 0;
		String accountName = in.readString();
		String accountType = in.readString();
		if (accountName != null && accountType != null)
		{
			account = new Account(accountName, accountType);
		}
	}

	public final static Parcelable.Creator<WebCalResource> CREATOR = new Parcelable.Creator<WebCalResource>()
	{
		@Override
		public WebCalResource createFromParcel(Parcel in)
		{
			// The private no-arg constructor skips directory creation, and every field comes from
			// the parcel.
			WebCalResource res = new WebCalResource();
			res.readFromParcel(in);
			return res;
		}


		@Override
		public WebCalResource[] newArray(int size)
		{
			return new WebCalResource[size];
		}
	};

}
