package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.parser.XmlObjectPull;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This content provider manages contact addressbooks.
 */
public abstract class AddressbookProvider extends ContentProvider implements OnAccountsUpdateListener, ValuesFactory
{
	/**
	 * One reader context is shared by every read of the addressbooks file.
	 */
	private static final ParserContext elementFactory = new ParserContext();


	/**
	 * Columns returned when query gets a null projection; this order is the cursor's column order.
	 */
	private static final String[] defaultProjection = { "_id", "account_name",
		"account_type", "name", "_account_name",
		"_account_type", "source", "sync0",
		"sync1", "sync2", "sync3",
		"sync4", "sync5", "sync6",
		"sync7", "sync_version", "is_primary",
		"synced", "visible" };

	/**
	 * The authority part of this content provider. This must match the declarations in the AndroidManifest.xml.
	 */
	private String authority;

	/**
	 * The account type of the master account. Each master account can register one or more addressbooks.
	 */
	private String masterAccountType;

	/**
	 * The account type to use for addressbook accounts.
	 */
	private String addressbookAccountType;

	/**
	 * The {@link AccountManager} instance to use.
	 */
	private AccountManager accountManager;

	/**
	 * The {@link UriMatcher} instance to match which uri was called.
	 */
	private UriMatcher uriMatcher = new UriMatcher(-1);

	/**
	 * Read and changed under this provider's own lock everywhere except the first assignment in
	 * onCreate, which runs before the accounts listener is registered.
	 */
	private SparseArrayCompat<AddressBook> addressbooks;

	/**
	 * The names of the addressbooks which are scheduled to be initialized.
	 */
	private Set<String> pendingAddressbookNames = null;

	/**
	 * A thread handler for all background operations.
	 */
	private Handler handler;


	/**
	 * Runs on the background handler thread and takes the provider lock, so the registry cannot
	 * change halfway through a write. Each post writes whatever state is current when it runs.
	 */
	private final Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (AddressbookProvider.this)
			{
				writeAddressbooks(getContext(), addressbooks);
			}
		}
	};


	public AddressbookProvider()
	{
		super();
	}


	/**
	 * Get this provider's {@link ProviderInfo}.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * @param class1
	 *            This provider's class.
	 * @param packageManager
	 *            The {@link PackageManager}.
	 * @return The {@link ProviderInfo} for this provider.
	 */
	@SuppressLint("NewApi")
	private static ProviderInfo getProviderInfo(Context context, Class<? extends AddressbookProvider> class1, PackageManager packageManager)
	{
		// Newer platforms can look up a single provider by component. The flags are distinct bits,
		// so adding them equals OR-ing them. Meta data is needed because onCreate reads the
		// account types from it.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			try
			{
				return packageManager.getProviderInfo(new ComponentName(context, class1), PackageManager.GET_META_DATA + PackageManager.GET_PROVIDERS);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				throw new RuntimeException("Could not find AddressbookProvider!", e);
			}
		}
		else
		{
			// no way to find just that one provider, we have to iterate over all
			// and check if it's class name is the one we are looking for
			PackageInfo info;
			try
			{
				info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA + PackageManager.GET_PROVIDERS);

			}
			catch (PackageManager.NameNotFoundException e)
			{
				throw new RuntimeException("Could not find AddressbookProvider!", e);
			}
			// The canonical name equals the manifest class name only for top-level classes. A
			// nested subclass is named with '$' in the manifest and would not match.
			String className = class1.getCanonicalName();
			for (ProviderInfo pi : info.providers)
			{
				if (className.equals(pi.name))
				{
					return pi;
				}
			}

			throw new RuntimeException("Could not find AddressbookProvider!");
		}
	}


	/**
	 * Loads the addressbooks from the account manager. Legacy addressbook accounts are imported, if any of them had to be removed a collection sync is
	 * requested for the master accounts.
	 */
	@Deprecated
	private SparseArrayCompat<AddressBook> loadAddressbooks(Context context, String masterAccountType, String authority, String addressbookAccountType, ValuesFactory valuesFactory)
	{
		// first read the data we can get from the account manager
		AccountManager accountManager = AccountManager.get(context);
		ContentResolver contentResolver = context.getContentResolver();

		// Legacy addressbook accounts are imported. Master accounts with sync enabled get a new
		// addressbook each.
		Account[] addressbookAccounts = accountManager.getAccountsByType(addressbookAccountType);
		Account[] masterAccounts = accountManager.getAccountsByType(masterAccountType);

		SparseArrayCompat<AddressBook> addressbooks = new SparseArrayCompat<AddressBook>(16);


		// set of addressbooks to remove
		Set<Account> removeSet = new HashSet<Account>(6);

		try
		{
			for (Account account : addressbookAccounts)
			{
				// import legacy account
				try
				{
					AddressbookSettings settings = new AddressbookSettings(contentResolver, account);
					settings.load();
					// A missing _id marks an account that is no longer an addressbook. The removal
					// runs asynchronously, and the account is remembered so a collection sync can
					// recreate its book.
					if (settings.getString("_id") == null)
					{
						// this is not an addressbook anymore
						// since this addressbook was added implicit we get rid
						// of it
						accountManager.removeAccount(account, null, null);
						// remember the account to remove it later on
						removeSet.add(account);
					}
					else
					{
						ContentValues initialValues = new ContentValues(settings.getValues());
						initialValues.put("visible", 1); // make imported addressbooks visible
						AddressBook addressBook = AddressBook.fromLegacyAccount(account, initialValues);
						// Clearing _id after the import means the next load takes the removal
						// branch for this account, so it is never imported twice.
						settings.putString("_id", null);
						settings.save();
						addressbooks.put(addressBook.id, addressBook);
					}
				}
				catch (Exception e)
				{
					// skip accounts that can not be imported
				}
			}

			for (Account account : masterAccounts)
			{
				if (AddressBook.isSyncEnabled(accountManager, account))
				{
					try
					{
						// Ids are allocated by the same rule insert uses.
						AddressBook addressBook = AddressBook.createWithFactory(context, account, authority,
							addressbooks.size() > 0 ? addressbooks.keyAt(addressbooks.size() - 1) + 1 : 0, valuesFactory);
						addressbooks.put(addressBook.id, addressBook);
					}
					catch (Exception e)
					{
						// skip accounts that can not get an addressbook
					}
				}
			}
		}
		catch (Exception e)
		{

		}

		// This is the only place pendingAddressbookNames is filled. insert matches it against
		// "name (account name)": a book "Contacts" for account "a@b" matches the entry "Contacts
		// (a@b)".
		if (removeSet.size() > 0)
		{
			pendingAddressbookNames = new HashSet<String>(6);

			for (Account remove : removeSet)
			{
				pendingAddressbookNames.add(remove.name);
			}

			// initiate sync for the master accounts
			for (Account account : masterAccounts)
			{
				Bundle extras = new Bundle();
				// "force" is the value of ContentResolver.SYNC_EXTRAS_MANUAL.
				extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
				extras.putBoolean("force", true);
				ContentResolver.requestSync(account, authority, extras);
			}

		}

		return addressbooks;

	}


	/**
	 * Returns the authority of the first provider in this package whose class extends
	 * AddressbookProvider. Classes that cannot be loaded are skipped. The result is cached for the
	 * life of the process.
	 */
	public synchronized static String getAuthority(Context context)
	{
		if (cachedAuthority != null)
		{
			return cachedAuthority;
		}

		PackageManager packageManager = context.getPackageManager();

		PackageInfo info;
		try
		{
			info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);

		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not find AddressbookProvider!", e);
		}

		for (ProviderInfo pi : info.providers)
		{
			Class<?> providerClass;
			try
			{
				providerClass = Class.forName(pi.name);
			}
			catch (ClassNotFoundException e)
			{
				continue;
			}
			if (AddressbookProvider.class.isAssignableFrom(providerClass))
			{
				return cachedAuthority = pi.authority;
			}
		}

		throw new RuntimeException("Could not find AddressbookProvider! Make sure you added it to your AndroidManifest.xml.");

	}


	/**
	 * A cached authority string. It's valid for the lifetime of the process.
	 */
	private static String cachedAuthority = null;


	@Override
	public ContentValues createValues(Context context, Account addressbookAccount)
	{
		// By default no initial values are supplied. Subclasses may override this; the provider
		// passes itself as the factory when it creates books for master accounts.
		return null;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		switch (uriMatcher.match(uri))
		{
			// Only a single book can be deleted, and only by the account that owns it. selection
			// is ignored. An unknown id or a foreign account returns 0.
			case 2:
				Account account = getAccountFromUri(uri);
				if (account == null)
				{
					throw new IllegalArgumentException("Account must be given in uri");
				}

				// Ids are narrowed to int, so 4294967297 becomes 1.
				int id = (int) ContentUris.parseId(uri);
				int result = 0;
				synchronized (this)
				{
					AddressBook addressbook = addressbooks.get(id);
					if (addressbook != null && addressbook.bookAccount.equals(account))
					{
						addressbook.remove(getContext());
						addressbooks.remove(id);
						result = 1;
					}
				}
				// Change notification and persisting happen outside the lock.
				if (result > 0)
				{
					getContext().getContentResolver().notifyChange(uri, null, false);
					notifyAddressbooksChanged();
				}
				return result;
			default:
				// not supported
				throw new UnsupportedOperationException("no deletes allowed on " + uri.toString());
		}
	}


	/**
	 * Get the account specified in the query part of the uri.
	 * 
	 * @param uri
	 *            The uri containing an account.
	 * @return The account or <code>null</code>.
	 */
	protected Account getAccountFromUri(Uri uri)
	{
		String accountName = uri.getQueryParameter("account_name");
		String accountType = uri.getQueryParameter("account_type");
		// Both query parameters are required; if either one is missing or empty, no account is
		// returned.
		if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType))
		{
			return null;
		}

		return new Account(accountName, accountType);
	}


	@Override
	public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case 1:
				return "vnd.android.cursor.dir/vnd.org.dmfs.android.provider.addressbooks.addressbooks";
			case 2:
				return "vnd.android.cursor.item/vnd.org.dmfs.android.provider.addressbooks.addressbooks";
		}

		// Unmatched uris have no type.
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		switch (uriMatcher.match(uri))
		{
			case 1:
				if (values.containsKey("_id"))
				{
					throw new IllegalArgumentException("_ID is set automatically");
				}
				Account account = getAccountFromUri(uri);
				if (account == null)
				{
					throw new IllegalArgumentException("Account must be given in uri");
				}

				if (values.getAsString("name") == null)
				{
					throw new IllegalArgumentException("Addressbook name must not be null");
				}

				int index;

				synchronized (this)
				{
					// When no books exist yet, the pending set is left untouched. Otherwise
					// remove() consumes a matching entry, so each pending name marks only one book
					// as synced and visible.
					if (pendingAddressbookNames != null
						&& (addressbooks.size() == 0 || pendingAddressbookNames.remove(values.getAsString("name") + " (" + account.name + ")")))
					{
						// this is the initial addressbook, either it's the first addressbook (which means there are no addressbooks in this database) or it's in the
						// pendingAddressbooks collection
						values.put("synced", 1);
						// this is initial addressbook so use it by default
						values.put("visible", 1);
					}

					// allocate the id
					index = addressbooks.size() == 0 ? 0 : addressbooks.keyAt(addressbooks.size() - 1) + 1;
					AddressBook book = AddressBook.create(getContext(), account, addressbookAccountType, index, values);
					addressbooks.put(index, book);
				}
				if (index >= 0)
				{
					getContext().getContentResolver().notifyChange(uri, null, false);
					notifyAddressbooksChanged();

					// The returned uri keeps the account query parameters of the collection uri.
					return ContentUris.withAppendedId(uri, index);
				}
				else
				{
					return null;
				}
			default:

				// not supported
				throw new UnsupportedOperationException("no inserts allowed on " + uri.toString());
		}
	}


	@Override
	public void onAccountsUpdated(Account[] accounts)
	{
		// we got the chance to update the accounts, so remove all deleted addressbooks and notify the account about new addressbooks
		synchronized (this)
		{
			// An empty registry triggers the legacy import; otherwise only stale books are pruned.
			// This runs on the handler thread, because the listener was registered with that
			// handler.
			if (addressbooks.size() == 0)
			{
				addressbooks = loadAddressbooks(getContext(), masterAccountType, authority, addressbookAccountType, this);
			}
			else
			{
				removeStaleAddressbooks(accountManager, addressbooks);
			}
		}
		// Notifications are sent after the lock is released.
		notifyAddressbooksChanged();
		getContext().getContentResolver().notifyChange(AddressbookUris.AddressbooksUri.addressbooksUri(authority), null, false);
	}


	/**
	 * Schedules writing the addressbooks to storage on the background thread.
	 */
	private void notifyAddressbooksChanged()
	{
		handler.post(updateRunnable);
	}


	@Override
	public boolean onCreate()
	{
		Context context = getContext();
		PackageManager packageManager = context.getPackageManager();
		// Meta data with both account types is mandatory; without it the provider fails to start.
		ProviderInfo info = getProviderInfo(context, getClass(), packageManager);

		authority = info.authority;
		Bundle bundle = info.metaData;

		if (bundle == null)
		{
			throw new RuntimeException("No meta data given in AndroidManifest");
		}

		masterAccountType = bundle.getString("org.dmfs.addressbook.META_MASTER_ACCOUNT_TYPE");
		if (TextUtils.isEmpty(masterAccountType))
		{
			throw new RuntimeException(
				"No master account type given in AndroidManifest. Make sure you've added the meta field org.dmfs.addressbook.META_MASTER_ACCOUNT_TYPE to your provider.");
		}

		addressbookAccountType = bundle.getString("org.dmfs.addressbook.META_ADDRESSBOOK_ACCOUNT_TYPE");
		if (TextUtils.isEmpty(addressbookAccountType))
		{
			throw new RuntimeException(
				"No addressbook account type given in AndroidManifest. Make sure you've added the meta field org.dmfs.addressbook.META_ADDRESSBOOK_ACCOUNT_TYPE to your provider.");
		}

		accountManager = AccountManager.get(context);

		// Code 1 is the collection, code 2 a single book addressed by a numeric id.
		uriMatcher.addURI(authority, "addressbooks", 1);
		uriMatcher.addURI(authority, "addressbooks" + "/#", 2);

		// The registry and handler must exist before the listener is registered. With the third
		// argument true, the listener is called at once, and that call uses both.
		addressbooks = readAddressbooks(context);

		HandlerThread handlerThread = new HandlerThread("addressbook-provider-background-thread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		accountManager.addOnAccountsUpdatedListener(this, handler, true);

		return true;
	}


	/**
	 * Removes stale addressbooks from our own registry, i.e. addressbooks whose accounts no longer exist. If the owning account has been removed, the
	 * addressbook's sync account is removed as well.
	 * 
	 * @param addressbooksCopy
	 *            The addressbooks to clean up.
	 */
	private void removeStaleAddressbooks(AccountManager accountManager, SparseArrayCompat<AddressBook> addressbooksCopy)
	{
		// Accounts of every type are checked, because a book and its sync account may differ in
		// type.
		Account[] accounts = accountManager.getAccounts();

		Set<Account> accountSet = new HashSet<Account>(Arrays.asList(accounts));

		List<Integer> removeList = new ArrayList<Integer>(addressbooksCopy.size());

		for (int i = 0, c = addressbooksCopy.size(); i < c; ++i)
		{
			AddressBook addressbook = addressbooksCopy.valueAt(i);
			// A book is kept only if its own account exists and it is either local or its sync
			// account exists. If the book's account is gone, a non-local book also has its sync
			// account removed.
			if (addressbook.isLocalOnly() || accountSet.contains(addressbook.syncAccount))
			{
				if (accountSet.contains(addressbook.bookAccount))
				{
					// nothing to do
					continue;
				}

				if (!addressbook.isLocalOnly())
				{
					// the owning account has been removed, get rid of the addressbook's sync account too
					accountManager.removeAccount(addressbook.syncAccount, null, null);
				}

			}
			// get rid of it
			removeList.add(addressbooksCopy.keyAt(i));
		}
		// Ids are removed after the loop, because the loop walks positions 0 to c-1, fixed when it
		// starts.
		for (Integer remove : removeList)
		{
			addressbooksCopy.remove(remove);
		}

		if (removeList.size() > 0)
		{
			getContext().getContentResolver().notifyChange(AddressbookUris.AddressbooksUri.addressbooksUri(authority), null, false);
		}

	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (projection == null)
		{
			projection = defaultProjection;
		}

		MatrixCursor cursor;
		Account account;
		switch (uriMatcher.match(uri))
		{
			case 1:
				account = getAccountFromUri(uri);

				cursor = new MatrixCursor(projection);
				synchronized (this)
				{
					for (int i = 0, c = addressbooks.size(); i < c; ++i)
					{
						AddressBook addressbook = addressbooks.valueAt(i);
						// Without account parameters, all books are listed.
						if (account == null || addressbook.bookAccount.equals(account))
						{
							addressbook.fillCursorRow(projection, cursor.newRow());
						}
					}
				}
				break;
			case 2:
				account = getAccountFromUri(uri);

				int id = (int) ContentUris.parseId(uri);
				synchronized (this)
				{
					AddressBook addressbook = addressbooks.get(id);

					cursor = new MatrixCursor(projection);
					// An unknown id or a book of another account yields an empty cursor, never
					// null.
					if (addressbook != null && (account == null || addressbook.bookAccount.equals(account)))
					{
						addressbook.fillCursorRow(projection, cursor.newRow());
					}
				}
				break;
			default:
				throw new UnsupportedOperationException("unsupported uri " + uri.toString());
		}

		// Observers are notified for this uri and its descendants, so a collection cursor also
		// sees changes to single items.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;

	}


	private static SparseArrayCompat<AddressBook> readAddressbooks(Context context)
	{
		File parentDirectory = new File(context.getFilesDir(), "org.dmfs.android.provider.addressbook");
		if (!parentDirectory.isDirectory())
		{
			parentDirectory.mkdirs();
		}
		File addressbooksFile = new File(parentDirectory, "addressbooks.xml");
		// Without a file the registry starts empty, which makes the first accounts callback run
		// the legacy import.
		if (!addressbooksFile.exists())
		{
			// we start with an empty addressbook list
			return new SparseArrayCompat<AddressBook>(16);
		}

		FileInputStream in = null;
		try
		{
			in = new FileInputStream(addressbooksFile);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pullParser = factory.newPullParser();
			pullParser.setInput(in, "UTF-8");

			XmlObjectPull xmlReader = new XmlObjectPull(pullParser);
			xmlReader.useContext(Encoding.DEFAULT);
			SparseArrayCompat<AddressBook> result = xmlReader.pull(AddressbookSchema.ADDRESSBOOKS_ELEMENT, null, elementFactory);

			// An empty document, or a parse or read error below, also yields an empty registry.
			return result == null ? new SparseArrayCompat<AddressBook>(16) : result;

		}
		catch (XmlPullParserException e)
		{

		}
		catch (IOException e)
		{

		}
		catch (ParserException e)
		{

		}
		finally
		{
			closeQuietly(in);
		}
		return new SparseArrayCompat<AddressBook>(16);
	}


	private static void closeQuietly(java.io.Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}


	private static void writeAddressbooks(Context context, SparseArrayCompat<AddressBook> addressbooks)
	{
		File parentDirectory = new File(context.getFilesDir(), "org.dmfs.android.provider.addressbook");
		if (!parentDirectory.isDirectory())
		{
			parentDirectory.mkdirs();
		}
		File addressbooksFile = new File(parentDirectory, "addressbooks.xml");

		OutputStream out = null;
		try
		{
			// The whole file is rewritten each time. This method is called only from
			// updateRunnable, on the handler thread, with the provider lock held.
			out = new FileOutputStream(addressbooksFile);
			SerializerContext encoder = new SerializerContext(Encoding.DEFAULT);
			XmlObjectSerializer xmlWriter = new XmlObjectSerializer();
			xmlWriter.setOutput(encoder, out, "UTF-8");
			xmlWriter.serialize(encoder, AddressbookSchema.ADDRESSBOOKS_ELEMENT, addressbooks);
			out.flush();
			out.close();
		}
		catch (IOException e)
		{

		}
		catch (SerializerException e)
		{

		}
		finally
		{
			closeQuietly(out);
		}
	}


	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		switch (uriMatcher.match(uri))
		{
			// Only a single book can be updated, and only by its owning account. Columns that
			// identify the book or its accounts, and is_primary, are rejected.
			case 2:

				if (values.containsKey("_id"))
				{
					throw new IllegalArgumentException("_ID can not be changed");
				}

				if (values.containsKey("account_name"))
				{
					throw new IllegalArgumentException("ACCOUNT_NAME can not be changed");
				}

				if (values.containsKey("account_type"))
				{
					throw new IllegalArgumentException("ACCOUNT_TYPE can not be changed");

				}

				if (values.containsKey("_account_name"))
				{
					throw new IllegalArgumentException("_ACCOUNT_NAME can not be changed");
				}

				if (values.containsKey("_account_type"))
				{
					throw new IllegalArgumentException("_ACCOUNT_TYPE can not be changed");
				}

				if (values.containsKey("is_primary"))
				{
					throw new IllegalArgumentException("IS_PRIMARY can not be changed");
				}

				Account account = getAccountFromUri(uri);
				if (account == null)
				{
					throw new IllegalArgumentException("Account must be given in uri");
				}

				int id = (int) ContentUris.parseId(uri);

				int result = 0;

				synchronized (this)
				{
					AddressBook addressbook = addressbooks.get(id);
					if (addressbook != null && addressbook.bookAccount.equals(account))
					{
						addressbook.update(getContext(), values);
						result = 1;
					}
				}

				if (result > 0)
				{
					getContext().getContentResolver().notifyChange(uri, null, false);

					notifyAddressbooksChanged();
				}
				return result;

			default:
				throw new UnsupportedOperationException("no updates allowed on " + uri.toString());
		}
	}

}
