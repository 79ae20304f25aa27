package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.Encoding;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xml.builder.QualifiedNameBuilder;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;
import org.dmfs.xml.serializer.XmlObjectSerializer;

/**
 * Hold all information on an addressbook.
 */
final class AddressBook
{
    /**
     * The id of this address book.
     */
    public final int id;

    /**
     * The account that owns this address book.
     */
    Account syncAccount;

    /**
     * The account that raw contacts of this address book are assigned to.
     */
    public final Account bookAccount;

    /**
     * The values of this address book as stored in the db.
     */
    private final ContentValues values;

    /**
     * Create a new {@link AddressBook} for a given account and book provider.
     *
     * @param syncAccount
     *            The account which manages this address book.
     * @param bookAccount
     *            The account that raw contacts of this address book are assigned to.
     * @param id
     *            The id of the new address book.
     * @param values
     *            Additional account settings.
     */
    private AddressBook(Account syncAccount, Account bookAccount, int id, ContentValues values)
    {
        // syncAccount stays reassignable because createAccount sets it and remove clears it. It is
        // null for a local only address book.
        this.syncAccount = syncAccount;
        this.bookAccount = bookAccount;
        this.id = id;
        this.values = values;
    }


    /**
     * Creates a new account for this addressbook.
     *
     * @param manager
     *            The {@link AccountManager} which manages the account.
     * @return The account that has been created for this address book.
     */
    private Account createAccount(AccountManager manager)
    {
        // An existing sync account is returned unchanged, so repeated calls never register a
        // second account.
        if (syncAccount != null)
        {
            // we already have one
            return syncAccount;
        }

        // try all account name until we find one that isn't used

        // let's begin with the addressbook name and in case of conflicts we'll append numbers
        // we also append the bookAccount name
        String addressbook_account_type = values.getAsString("__private_addressbook_account_type");
        // The existing account names are read once, and every candidate is checked only against
        // this list.
        List<Account> accounts = Arrays.asList(manager.getAccountsByType(addressbook_account_type));
        int loop = 0;
        // A missing "name" value throws NullPointerException here, because StringBuilder rejects a
        // null string.
        StringBuilder builder = new StringBuilder(values.getAsString("name"));
        int baseLength = builder.length();
        do
        {
            // The builder is reset to the bare name on each pass so suffixes don't pile up. For
            // name "Work" and book account "x" the candidates are "Work (x)", then "Work-2 (x)",
            // then "Work-3 (x)".
            builder.setLength(baseLength);
            if (++loop > 1)
            {
                // the first iteration uses no suffix
                builder.append("-");
                builder.append(loop);
            }

            builder.append(" (");
            builder.append(bookAccount.name);
            builder.append(")");
            // Account equality compares name and type, so a name only counts as taken within the
            // same account type.
            syncAccount = new Account(builder.toString(), addressbook_account_type);
        }
        while (accounts.contains(syncAccount));

        // The account is registered with an empty password and no user data. A missing or non-1
        // "synced" value leaves automatic sync off.
        manager.addAccountExplicitly(syncAccount, "", null);

        // now the new account exists; now we set the required settings

        // make it syncable so the sync adapter will be invoked
        ContentResolver.setIsSyncable(syncAccount, ContactsContract.AUTHORITY, 1);
        // set the initial automatic sync value
        ContentResolver.setSyncAutomatically(syncAccount, ContactsContract.AUTHORITY, ONE.equals(values.getAsInteger("synced")));

        return syncAccount;
    }


    /**
     * Construct an {@link AddressBook} object from the values that are stored in the given account and the address book provider.
     *
     * @param syncAccount
     *            The account that holds the address book.
     * @param values
     *            The address book values.
     * @return The {@link AddressBook}.
     */
    @Deprecated
    public static AddressBook fromLegacyAccount(Account syncAccount, ContentValues values)
    {
        // Book account and id come from the raw contact columns of the legacy values.
        // Integer.parseInt throws NumberFormatException when _ID is missing or not numeric.
        Account bookAccount = new Account(values.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME), values.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        int id = Integer.parseInt(values.getAsString(ContactsContract.RawContacts._ID));

        // This writes into the caller's values, and createAccount reads this key to pick the type
        // of any new sync account.
        values.put("__private_addressbook_account_type", syncAccount.type);
        return new AddressBook(syncAccount, bookAccount, id, values);
    }


    /**
     * Creates an {@link AddressBook} from scratch.
     *
     * @param context a {@link Context}.
     * @param bookAccount The account assigned to the address book.
     * @param account_type The type of the account that holds the address book.
     * @param id The id of the address book.
     * @param values The address book properties.
     * @return The newly created {@link AddressBook} instance.
     */
    public static AddressBook create(Context context, Account bookAccount, String account_type, int id, ContentValues values)
    {
        // This mutates the caller's values so that they carry the book account and id of this
        // book.
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, bookAccount.name);
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, bookAccount.type);
        values.put(ContactsContract.RawContacts._ID, id);

        values.put("__private_addressbook_account_type", account_type);

        AddressBook addressBook;
        // A primary book uses its book account as sync account, so isPrimary() is true and
        // remove() keeps that account.
        if (ONE.equals(values.getAsInteger("is_primary")))
        {
            // this is a managed address book, it's raw contacts are attached to the existing account
            addressBook = new AddressBook(bookAccount, bookAccount, id, values);
            ContentResolver.setIsSyncable(addressBook.syncAccount, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(addressBook.syncAccount, ContactsContract.AUTHORITY, ONE.equals(values.getAsInteger("synced")));
        }
        else
        {
            // this address book has no sync account yet
            addressBook = new AddressBook(null, bookAccount, id, values);
        }

        // This applies the initial settings. With null values a sync account is created only when
        // "synced" is 1. No visibility change is written, because the visible value is compared
        // with itself.
        addressBook.update(context, null);
        return addressBook;
    }


    /**
     * Create a new {@link AddressBook} for a given account and book provider.
     *
     * @param context
     *            A {@link Context}.
     * @param account
     *            The account which manages this address book.
     * @param addressBookAuthority
     *            The authority to make the account syncable for.
     * @param id
     *            The id of the new address book.
     * @param factory
     *            The {@link ValuesFactory} that provides the initial values.
     * @return The newly created {@link AddressBook}.
     */
    @Deprecated
    public static AddressBook createWithFactory(Context context, Account account, String addressBookAuthority, int id, ValuesFactory factory)
    {
        // a hook for the book factory
        ContentValues values = factory.createValues(context, account);
        // The factory may return null, in which case the book starts with an empty set.
        if (values == null)
        {
            values = new ContentValues(6);
        }
        // add some required values
        values.put("_id", Integer.toString(id));
        // These keys override whatever the factory returned. Sync account and book account are the
        // same account here.
        values.put("account_name", account.name);
        values.put("account_type", account.type);
        values.put("name", account.name);
        // remove old keys in case the factory has used them
        values.remove("_account_name");
        // fillCursorRow derives these keys from the sync account, so it would never return stored
        // copies.
        values.remove("_account_type");
        values.remove("is_primary");

        // make the account syncable so our sync adapter gets called
        ContentResolver.setIsSyncable(account, addressBookAuthority, 1);
        // Automatic sync on the provider authority follows the account's current contacts setting.
        ContentResolver.setSyncAutomatically(account, addressBookAuthority, ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        return new AddressBook(account, account, id, values);
    }


    /**
     * Make the account visible or invisible to the ui.
     *
     * @param contentResolver
     *            A {@link ContentResolver}.
     * @param book
     *            The account to modify.
     * @param visible
     *            <code>true</code> to make it visible, <code>false</code> to make it invisible.
     */
    private void updateVisibility(ContentResolver contentResolver, Account book, boolean visible)
    {
        // This inserts a Settings row with the ungrouped visibility, then sets GROUP_VISIBLE on
        // every group of the account. The group update runs as sync adapter.
        ContentValues values = new ContentValues(4);
        values.put(ContactsContract.Settings.ACCOUNT_NAME, book.name);
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, book.type);
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
        contentResolver.insert(ContactsContract.Settings.CONTENT_URI, values);
        ContentValues groupVisibility = new ContentValues(1);
        groupVisibility.put(ContactsContract.Groups.GROUP_VISIBLE, visible ? 1 : 0);
        contentResolver.update(
            ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, book.name).appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, book.type)
                .build(), groupVisibility, ContactsContract.Groups.ACCOUNT_NAME + "=? and " + ContactsContract.Groups.ACCOUNT_TYPE + "=?",
            new String[] { book.name, book.type });
    }


    /**
     * Values are compared through ONE.equals(...), so null or any other value counts as false
     * without unboxing.
     */
    private static final Integer ONE = Integer.valueOf(1);


    /**
     * Check if the given sync account is syncable for contacts.
     *
     * @return <code>true</code> if the account is syncable,
     *         <code>false</code> otherwise.
     */
    public static boolean isSyncEnabled(AccountManager accountManager, Account syncAccount)
    {
        // getIsSyncable is negative when the state is unknown, so only a positive value counts as
        // enabled.
        return ContentResolver.getIsSyncable(syncAccount, ContactsContract.AUTHORITY) > 0;
    }


    /**
     * Removes the address book from the system. The address book is invalid after return of this method.
     */
    public void remove(Context appContext)
    {
        // The book account of a primary book is kept and only made non-syncable for contacts.
        if (isPrimary())
        {
            // don't remove the bookAccount, just disable sync
            ContentResolver.setIsSyncable(syncAccount, ContactsContract.AUTHORITY, 0);
        }
        else if (syncAccount != null)
        {
            // Removal runs without a callback. syncAccount is cleared at once, so isLocalOnly()
            // returns true afterwards.
            AccountManager.get(appContext).removeAccount(syncAccount, null, null);
            syncAccount = null;
        }
    }


    /**
     * Update the values of this {@link AddressBook} with the given values.
     *
     * @param appContext
     *            A {@link Context}.
     * @param values
     *            The values map to update the address book values with.
     */
    public void update(Context appContext, ContentValues values)
    {
        // The visible value is captured before merging so that a visibility change can be detected
        // below.
        Integer previousVisible = this.values.getAsInteger("visible");
        if (values != null)
        {
            // This mutates the caller's values. Id and book account can't be changed through
            // update.
            values.remove("_id");
            values.remove("account_name");
            values.remove("account_type");
            this.values.putAll(values);
        }
        Integer newSynced = this.values.getAsInteger("synced");
        Integer newVisible = this.values.getAsInteger("visible");

        // A sync account is created only when synced is 1 and none exists yet. Setting synced to 0
        // later keeps the account and only turns automatic sync off.
        if (syncAccount == null && ONE.equals(newSynced))
        {
            // create a new account for this addressbook
            AccountManager accountManager = AccountManager.get(appContext);
            createAccount(accountManager);
        }
        else if (syncAccount != null)
        {
            // we have an account, but we need only modify settings if there are new values
            if (values != null && values.containsKey("synced"))
            {
                ContentResolver.setSyncAutomatically(syncAccount, ContactsContract.AUTHORITY, ONE.equals(newSynced));
            }
        }
        // isLocalOnly() guarantees a non-null syncAccount, including one just made by
        // createAccount. Visibility is written when it goes from absent to 1, or from a value to a
        // different one (1 to 0, 1 to absent), but not from absent to 0.
        if (!isLocalOnly() && ((previousVisible == null && ONE.equals(newVisible)) || (previousVisible != null && !previousVisible.equals(newVisible))))
        {
            // visibility changed
            updateVisibility(appContext.getContentResolver(), syncAccount, ONE.equals(newVisible));
        }
    }


    /**
     * Construct a matrix row and add all address book values specified by the given keys.
     *
     * @param keys
     *            An array with keys for the requested values.
     * @param builder
     *            The {@link MatrixCursor.RowBuilder} to add the rows to.
     */
    public void fillCursorRow(String[] keys, MatrixCursor.RowBuilder builder)
    {
        // Columns follow the order of keys. Account columns, synced and is_primary come from live
        // account state, not from stored values.
        for (String key : keys)
        {
            // handle special keys
            if ("_account_name".equals(key))
            {
                builder.add(syncAccount == null ? null : syncAccount.name);
            }
            else if ("_account_type".equals(key))
            {
                builder.add(syncAccount == null ? null : syncAccount.type);
            }
            else if ("synced".equals(key))
            {
                // derive synced value from sync account
                builder.add(syncAccount != null && ContentResolver.getSyncAutomatically(syncAccount, ContactsContract.AUTHORITY) ? 1 : 0);
            }
            else if ("is_primary".equals(key))
            {
                // derive is_primary value from sync account
                builder.add(isPrimary() ? 1 : 0);
            }
            else
            {
                // A key that isn't stored yields null.
                builder.add(values.get(key));
            }
        }
    }


    /**
     * Return <code>true</code> if this address book uses the bookAccount to store the raw contacts.
     *
     * @return <code>true</code> if the sync account equals the book account.
     */
    public boolean isPrimary()
    {
        // Account.equals returns false for null, so a local only book is never primary.
        return bookAccount.equals(syncAccount);
    }


    /**
     * Check if this is a local only address book (has no sync account).
     *
     * @return <code>true</code> if this address book has no sync account, <code>false</code> otherwise.
     */
    public boolean isLocalOnly()
    {
        return syncAccount == null;
    }

    /**
     * Attributes and children are collected in a map kept in the holder, and the book is built
     * only in finish(...). The other callbacks return null.
     */
    static final ObjectBuilder<AddressBook> FACTORY = new AbstractObjectBuilder<AddressBook>()
    {
        @SuppressWarnings("unchecked")
        private Map<QualifiedName, Object> getMap(ParserContext holder)
        {
            // The map is created on first use and stored in the holder, so all callbacks for one
            // element share it.
            Map<QualifiedName, Object> map = (Map<QualifiedName, Object>) holder.getState();
            if (map == null)
            {
                map = new HashMap<QualifiedName, Object>(4);
                holder.setState(map);
            }
            return map;
        }


        @Override
        public <V> AddressBook updateChild(Encoding<AddressBook> element, AddressBook parent, Encoding<V> child, V value, ParserContext holder)
        {
            getMap(holder).put(child.name, value);
            return null;
        }


        @Override
        public AddressBook get(Encoding<AddressBook> element, AddressBook child, ParserContext holder)
        {
            getMap(holder).clear();
            return null;
        }


        @Override
        public AddressBook updateAttribute(Encoding<AddressBook> element, AddressBook parent, QualifiedName attribute, String value, ParserContext holder)
        {
            getMap(holder).put(attribute, value);
            return null;
        }


        @Override
        public void writeAttributes(Encoding<AddressBook> element, AddressBook addressBook, XmlObjectSerializer.AttributeWriter attributeFactory, SerializerContext data)
            throws SerializerException
        {
            // The sync account attributes are written only when present. On reading, a missing
            // name or type yields a local only book.
            attributeFactory.writeAttribute(ID_KEY, Integer.toString(addressBook.id), data);
            if (addressBook.syncAccount != null)
            {
                attributeFactory.writeAttribute(ACCOUNT_TYPE_KEY, addressBook.syncAccount.type, data);
                attributeFactory.writeAttribute(ACCOUNT_NAME_KEY, addressBook.syncAccount.name, data);
            }
        }


        @Override
        public void writeChildren(Encoding<AddressBook> element, AddressBook addressBook, XmlObjectSerializer.ChildWriter elementFactory, SerializerContext data)
            throws SerializerException
        {
            elementFactory.writeChild(AddressbookSchema.VALUES_ELEMENT, addressBook.values, data);
        }


        @Override
        public AddressBook finish(Encoding<AddressBook> element, AddressBook addressBook, ParserContext holder) throws ParserException
        {
            Map<QualifiedName, Object> map = getMap(holder);
            try
            {
                // A missing or non-numeric id throws and is reported as "Can't load addressbook".
                int id = Integer.parseInt((String) map.get(ID_KEY));
                String syncAccountName = (String) map.get(ACCOUNT_NAME_KEY);
                String syncAccountType = (String) map.get(ACCOUNT_TYPE_KEY);
                // Values come back as strings, and getAsInteger still parses "synced" and
                // "visible" into numbers.
                ContentValues values = (ContentValues) map.get(AddressbookSchema.VALUES_ELEMENT.name);
                if (values == null)
                {
                    throw new ParserException("no values found");
                }

                Account syncAccount = syncAccountName == null || syncAccountType == null ? null : new Account(syncAccountName, syncAccountType);
                // The book account is taken from values, while the attributes above hold the sync
                // account.
                Account bookAccount = new Account(values.getAsString("account_name"), values.getAsString("account_type"));

                return new AddressBook(syncAccount, bookAccount, id, values);
            }
            catch (Exception e)
            {
                // Any parse or cast failure is wrapped in a single load error.
                throw new ParserException("Can't load addressbook", e);
            }

        }
    };

    /**
     * "account_type" and "account_name" here hold the sync account, not the book account.
     */
    private final static QualifiedName ID_KEY = QualifiedName.get("id"), ACCOUNT_TYPE_KEY = QualifiedName.get("account_type"),
        ACCOUNT_NAME_KEY = QualifiedName.get("account_name");

}
