/*
 * Mirrors one Android raw contact for syncing, built either from a raw-contacts cursor row or from
 * a ContactSource entity. A static registry maps each data MIME type to the entry classes made
 * from its rows, and maps each source entity class to the entry class that copies it. Entries are
 * read lazily: loadEntities asks the store to visit the raw contact's data rows, and onDataRow
 * turns each row into entries. prepareSync then picks insert, update or delete on a
 * RawContactEditor from the state code and the dirty and deleted flags, and applies every entry to
 * it.
 */
package org.dmfs.contacts;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.carddav.FeatureFlags;
import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.contacts.entities.ContactEventEntity;
import org.dmfs.contacts.entities.ContactEventEntity2;
import org.dmfs.contacts.entities.DisplayNameEntity;
import org.dmfs.contacts.entities.EmailEntity;
import org.dmfs.contacts.entities.GroupMembershipEntity;
import org.dmfs.contacts.entities.InstantMessageEntity;
import org.dmfs.contacts.entities.NicknameEntity;
import org.dmfs.contacts.entities.NoteEntity;
import org.dmfs.contacts.entities.OrganizationEntity;
import org.dmfs.contacts.entities.OrganizationRole;
import org.dmfs.contacts.entities.OrganizationTitle;
import org.dmfs.contacts.entities.PhoneEntity;
import org.dmfs.contacts.entities.PhoneticFirstNameEntity;
import org.dmfs.contacts.entities.PhoneticLastNameEntity;
import org.dmfs.contacts.entities.PhoneticMiddleNameEntity;
import org.dmfs.contacts.entities.PhotoEntity2;
import org.dmfs.contacts.entities.PostalAddressEntity;
import org.dmfs.contacts.entities.RelatedNameEntity;
import org.dmfs.contacts.entities.StructuredName;
import org.dmfs.contacts.entities.Website;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.sync.entities.contacts.ContactSource;
import org.dmfs.sync.entities.contacts.DisplayNameSource;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncGroup;
import org.dmfs.sync.entities.contacts.SyncIM;
import org.dmfs.sync.entities.contacts.SyncNickname;
import org.dmfs.sync.entities.contacts.SyncNote;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.sync.entities.contacts.SyncOrganization;
import org.dmfs.sync.entities.contacts.SyncTitle;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.sync.entities.contacts.SyncRelatedName;
import org.dmfs.sync.entities.contacts.SyncStructuredName;
import org.dmfs.sync.entities.contacts.SyncUrl;

/**
 * A VCard sync entity.
 * 
 */
public class Contact implements ContactCursorVisitor, ContactSource, SyncEndpoint
{
	/**
	 * Supplies raw contact editors and reads data rows; the cursor constructor sets it after
	 * onRawContactRow, which does not use it.
	 */
	private final ContactsDataSource store;

	/**
	 * Filled by onDataRow from stored rows and by insertEntity from source entities; entries
	 * removed later stay here, only marked deleted.
	 */
	private Set<org.dmfs.contacts.entities.SyncEntity> entries;

	/**
	 * -1 means no stored raw contact yet, so findContact falls back to the source or a new raw
	 * contact and registerListener reads nothing.
	 */
	private long id = -1;

	private String etag;

	/**
	 * Passed to the editor only on insert (state 6); updates pass null instead.
	 */
	private String syncAnchor;

	/**
	 * Flag that indicates there are local changes.
	 */
	private boolean dirty = false;

	/**
	 * A flag that indicates whether this contact is marked as deleted.
	 */
	private boolean deleted = false;

	/**
	 * Set from readRawContactData's result, so stored rows are read once after a successful read
	 * and retried on the next loadEntities after a failed one.
	 */
	private boolean registered = false;

	/**
	 * Decoded from the sourceid column and kept only if it starts with "http"; otherwise null,
	 * which makes a stored contact state 2.
	 */
	private String source;

	/**
	 * All registered entries.
	 */
	private final static Map<Class<? extends SyncEntity>, Class<? extends org.dmfs.contacts.entities.SyncEntity>> syncClassEntries = new HashMap<Class<? extends SyncEntity>, Class<? extends org.dmfs.contacts.entities.SyncEntity>>();

	/**
	 * This holds all Contact entry classes for each MIME type. Every class registered for a MIME type is instantiated for a row of that type.
	 */
	private final static Map<String, Set<Class<? extends org.dmfs.contacts.entities.SyncEntity>>> mimeTypeEntries = new HashMap<String, Set<Class<? extends org.dmfs.contacts.entities.SyncEntity>>>();

	/**
	 * Flag that indicates that the entries have been built.
	 */
	private static boolean initialized = false;

	/**
	 * The state of this contact: 1 synced, 2 no source yet, 3 changed locally, 4 deleted, 6 created from a sync source.
	 */
	private int state;

	/**
	 * Builds the registry on class load. When contacts are disabled nothing is registered and
	 * initialized stays false, so each constructor calls registerEntries again.
	 */
	static
	{
		registerEntries();
	}


	/**
	 * A later call with the same source class replaces its target, while the entry class is added
	 * to the MIME type's set, so several entry classes can share one MIME type.
	 */
	public static void registerEntry(Class<? extends org.dmfs.contacts.entities.SyncEntity> item, Class<? extends SyncEntity> sourceItem, String mimeType)
	{
		syncClassEntries.put(sourceItem, item);
		Set<Class<? extends org.dmfs.contacts.entities.SyncEntity>> set = mimeTypeEntries.get(mimeType);
		if (set == null)
		{
			set = new HashSet<Class<? extends org.dmfs.contacts.entities.SyncEntity>>();
			mimeTypeEntries.put(mimeType, set);
		}
		set.add(item);
	}


	/**
	 * Created on first use; a HashSet, so an entry equal to one already present is not added
	 * twice.
	 */
	private Set<org.dmfs.contacts.entities.SyncEntity> entrySet()
	{
		if (entries == null)
		{
			entries = new HashSet<org.dmfs.contacts.entities.SyncEntity>(8);
		}
		return entries;
	}


	/**
	 * Create an entry from a source.
	 * 
	 * @param source
	 * @param store
	 * @throws Exception
	 */
	Contact(SyncEntity source, ContactsDataSource store) throws Exception
	{
		if (!isCompatible(source))
		{
			throw new IOException("incompatible syncClass");
		}
		if (!initialized)
		{
			// make sure the map of all known entries is formed.
			registerEntries();
		}
		// State 6 makes prepareSync insert a new raw contact; copyFrom finds no stored entries
		// here because id is still -1.
		state = 6;
		this.store = store;
		copyFrom(source);
	}


	/**
	 * Create an Entry from a Cursor.
	 * 
	 * @param cursor
	 * @param store
	 */
	public Contact(Cursor cursor, ContactsDataSource store)
	{
		if (!initialized)
		{
			// make sure the map of all known entries is formed.
			registerEntries();
		}
		// Only the raw contact columns are read here; data rows are loaded later on the first
		// loadEntities call.
		onRawContactRow(cursor);
		this.store = store;
	}


	/**
	 * Return an editor for the raw contact, found by id or by source. If neither is known, a new raw contact is returned.
	 * 
	 * @return The raw contact.
	 */
	private RawContactEditor findContact()
	{
		RawContactEditor rawContact;

		// Lookup order is id first, then source, then a new raw contact, so a contact built from a
		// source with no stored id is looked up by its URL.
		if (id != -1)
		{
			rawContact = store.editRawContact(id);
		}
		else if (!TextUtils.isEmpty(source))
		{
			rawContact = store.editRawContact(source);
		}
		else
		{
			rawContact = store.newRawContact();
		}
		return rawContact;
	}


	/**
	 * Fill the list of entries from the stored raw contact data.
	 */
	private void registerListener()
	{
		// Passes this contact as the visitor, so the data rows reach onDataRow and become entries.
		if (!registered && id != -1)
		{
			// we have a raw contact to read entries from
			registered = store.readRawContactData(id, this);
		}
	}


	/**
	 * Creates the map of all entries. This needs only be done once.
	 */
	private static void registerEntries()
	{
		// With contacts disabled the maps stay empty, so onDataRow ignores every row and
		// insertEntity returns null.
		if (!FeatureFlags.contactsEnabled)
		{
			return;
		}
		registerEntry(PostalAddressEntity.class, SyncPostal.class, "vnd.android.cursor.item/postal-address_v2");
		if (SyncSettings.birthdaysEnabled)
		{
			// When both flags allow it, each contact_event row yields both a ContactEventEntity2
			// and a ContactEventEntity.
			registerEntry(ContactEventEntity2.class, SyncBirthday.class, "vnd.android.cursor.item/contact_event");
		}
		// The name MIME type is shared by DisplayNameEntity, StructuredName and, with extended
		// properties, the three phonetic entries, so one name row yields up to five entries.
		registerEntry(DisplayNameEntity.class, DisplayNameSource.class, "vnd.android.cursor.item/name");
		registerEntry(EmailEntity.class, SyncEmail.class, "vnd.android.cursor.item/email_v2");
		registerEntry(PhoneEntity.class, SyncPhone.class, "vnd.android.cursor.item/phone_v2");
		if (SyncSettings.photosEnabled)
		{
			registerEntry(PhotoEntity2.class, SyncPhoto.class, "vnd.android.cursor.item/photo");
		}
		registerEntry(StructuredName.class, SyncStructuredName.class, "vnd.android.cursor.item/name");
		if (FeatureFlags.extendedProperties)
		{
			registerEntry(ContactEventEntity.class, SyncAnniversary.class, "vnd.android.cursor.item/contact_event");
			registerEntry(OrganizationRole.class, SyncRole.class, "vnd.android.cursor.item/organization");
			registerEntry(NoteEntity.class, SyncNote.class, "vnd.android.cursor.item/note");
			registerEntry(OrganizationEntity.class, SyncOrganization.class, "vnd.android.cursor.item/organization");
			registerEntry(OrganizationTitle.class, SyncTitle.class, "vnd.android.cursor.item/organization");
			registerEntry(Website.class, SyncUrl.class, "vnd.android.cursor.item/website");
			registerEntry(NicknameEntity.class, SyncNickname.class, "vnd.android.cursor.item/nickname");
			registerEntry(GroupMembershipEntity.class, SyncGroup.class, "vnd.android.cursor.item/group_membership");
			registerEntry(InstantMessageEntity.class, SyncIM.class, "vnd.android.cursor.item/im");
			// SyncIM is mapped twice to the same class, so insertEntity still builds an
			// InstantMessageEntity, while both im and sip_address rows become InstantMessageEntity
			// entries.
			registerEntry(InstantMessageEntity.class, SyncIM.class, "vnd.android.cursor.item/sip_address");
			registerEntry(PhoneticFirstNameEntity.class, SyncPhoneticFirstName.class, "vnd.android.cursor.item/name");
			registerEntry(PhoneticLastNameEntity.class, SyncPhoneticLastName.class, "vnd.android.cursor.item/name");
			registerEntry(PhoneticMiddleNameEntity.class, SyncPhoneticMiddleName.class, "vnd.android.cursor.item/name");
			registerEntry(RelatedNameEntity.class, SyncRelatedName.class, "vnd.android.cursor.item/relation");

		}

		// Reached only when contacts are enabled.
		initialized = true;
	}


	@Override
	public String getIdentifier()
	{
		return etag;
	}


	@Override
	public String getHashFor(String uid)
	{
		// the contact has only one etag, so the parameter is ignored
		return this.etag;
	}


	@Override
	public void onDataRow(Cursor cursor)
	{
		// find the entries for a particular record
		String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
		// MIME types with no registered class give null, and such rows are skipped.
		Set<Class<? extends org.dmfs.contacts.entities.SyncEntity>> classes = mimeTypeEntries.get(mimeType);
		if (classes != null)
		{
			// got them, now for each entry class
			for (Class<? extends org.dmfs.contacts.entities.SyncEntity> entryClass : classes)
			{
				try
				{
					// create a new entry from the current row
					org.dmfs.contacts.entities.SyncEntity element = entryClass.getConstructor(android.database.Cursor.class).newInstance(cursor);
					entrySet().add(element);
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					Log2.i("org.dmfs.contacts.Contact", e.getMessage());
				}
			}
		}
	}


	@Override
	public void storeState(String source, String etag)
	{
		// Nothing changes when the etag is equal, even if the source differs; e.g. etag "a" to "a"
		// keeps the old source and dirty flag.
		if (!TextUtils.equals(this.etag, etag))
		{
			this.etag = etag;
			this.source = source;
			dirty = true;
		}
	}


	@Override
	public void applyChanges(List<SyncEntity> currentState)
	{
	}


	@Override
	public boolean supportsMode(int mask)
	{
		// True only if mask sets no bit other than 2: mask 2 or 0 gives true, mask 3 gives false.
		return (mask & 2) == mask;
	}


	protected boolean isCompatible(SyncEntity syncclass)
	{
		return syncclass instanceof ContactSource;
	}


	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		// The editor is looked up before the switch, so every state, even ones that write nothing,
		// builds an editor.
		RawContactEditor rawContact = findContact();

		// The cancellation passed in must be a BooleanCondition; the insert and update branches
		// cast it to read getEnabled.
		switch (state)
		{
			case 6:
				// An empty new contact is marked synced without being written, and false reports
				// that nothing was stored.
				if (entrySet().size() == 0)
				{
					// don't add empty contacts
					state = 1;
					dirty = false;
					return false;
				}

				rawContact.insertRawContact(source, etag, syncAnchor, ((BooleanCondition) cancellation).getEnabled());

				for (org.dmfs.contacts.entities.SyncEntity entry : entrySet())
				{
					entry.apply(rawContact, cancellation);
				}
				dirty = false;
				state = 1;
				return true;

			// A locally changed contact rewrites every entry, without checking each entry's
			// isDirty.
			case 3:
				rawContact.updateRawContact(source, etag, null, ((BooleanCondition) cancellation).getEnabled());

				for (org.dmfs.contacts.entities.SyncEntity entry : entrySet())
				{
					entry.apply(rawContact, cancellation);
				}
				dirty = false;
				state = 1;
				return true;

			case 4:
				// The deleted field is set only by markDeleted; onRawContactRow reads the deleted
				// column into a local, so state 4 alone deletes nothing but still returns true.
				if (deleted)
				{
					rawContact.deleteRawContact();
					dirty = false;
					deleted = false;
				}
				return true;

			// State 2 also lands here, so a contact with no source is updated with a null source
			// when anything changed.
			case 1:
			default:
				// a contact marked as deleted is removed right away
				if (deleted)
				{
					rawContact.deleteRawContact();
					deleted = false;
					dirty = false;
					return true;
				}

				// check if any entries changed
				boolean changed = dirty;
				// Every entry's isDirty is called, since |= does not short-circuit.
				for (org.dmfs.contacts.entities.SyncEntity entry : entrySet())
				{
					changed |= entry.isDirty();
				}

				// if so apply the changes
				if (changed)
				{
					// Logs only the last path segment of the source URL, e.g. "c1.vcf" for
					// ".../book/c1.vcf".
					Log2.i(
						"org.dmfs.contacts.Contact",
						"update Contact " + ((source == null) ? null : (source.substring(source.lastIndexOf('/') + 1))) + " etag: " + this.etag);
					rawContact.updateRawContact(source, etag, null, ((BooleanCondition) cancellation).getEnabled());

					for (org.dmfs.contacts.entities.SyncEntity entry : entrySet())
					{
						entry.apply(rawContact, cancellation);
					}
				}

				// The state code is kept here; only the dirty flag is reset.
				dirty = false;
				return changed;
		}
	}


	public void markDeleted()
	{
		// the contact becomes dirty unless it was already marked as deleted
		dirty |= !deleted;
		// Dirty is raised only on the first call; a second call leaves dirty as it is, e.g. after
		// a sync cleared it.
		deleted = true;
	}


	@Override
	public void onRawContactRow(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		// the source id holds the source in base-64
		String sourceUid = cursor.getString(cursor.getColumnIndex("sourceid"));
		if (!TextUtils.isEmpty(sourceUid))
		{
			try
			{
				// The URL-safe base-64 bytes are turned into a String with the platform default
				// charset; a decode error leaves source null below.
				source = new String(Base64.decode(sourceUid, Base64.URL_SAFE | Base64.NO_WRAP));
				if (!source.startsWith("http"))
				{
					Log2.w("org.dmfs.contacts.Contact", "illegal source '" + source + "' in contact " + id + " - assuming new contact");
					source = null;
				}
			}
			catch (Exception e)
			{
				Log2.w("org.dmfs.contacts.Contact", "illegal base-64 '" + sourceUid + "' in contact: " + id + " - assuming new contact");
				source = null;
			}
		}

		// etags are stored in the sync1 column
		etag = cursor.getString(cursor.getColumnIndex("sync1"));

		// Locals that shadow the fields: they feed the state code and log line only, so the dirty
		// and deleted fields keep their values.
		boolean dirty = (cursor.getInt(cursor.getColumnIndex("dirty")) != 0);
		boolean deleted = (cursor.getInt(cursor.getColumnIndex("deleted")) != 0);

		// Deleted gives 4 in every case; otherwise with a source, dirty gives 3 and clean gives 1;
		// with no source it is 2 even if dirty.
		state = deleted ? 4 : (!TextUtils.isEmpty(source) ? (dirty ? 3 : 1) : 2);

		// the sync anchor is stored in the sync2 column
		this.syncAnchor = cursor.getString(cursor.getColumnIndex("sync2"));
		// Logs only rows that are deleted, dirty or without a valid source.
		if (deleted || dirty || source == null)
		{
			Log2.i(
				"org.dmfs.contacts.Contact",
				"raw contact: " + (source == null ? null : source.substring(source.lastIndexOf('/') + 1)) + " " + etag + " " + state + " " + dirty + " "
					+ deleted);
		}
	}


	@Override
	public void copyFrom(SyncEntity source) throws Exception
	{
		if (!isCompatible(source))
		{
			throw new IOException("incompatible syncclass");
		}
		// loadEntities reads any stored rows first, so all old entries are marked deleted and the
		// source's children are added as new entries rather than matched to old ones.
		for (SyncEntity entry : loadEntities())
		{
			((org.dmfs.contacts.entities.SyncEntity) entry).markDeleted();
		}

		// insert only the first child of each source
		Set<String> sources = new HashSet<String>();

		// Children with repeated keys are dropped after the first: keys a, a, b insert two
		// entries; a null key also counts once.
		for (SyncEntity entry : ((ContactSource) source).getChildren())
		{
			String entrySource = entry.getKey();
			if (!sources.contains(entrySource))
			{
				insertEntity(entry);
				sources.add(entrySource);
			}
		}
		dirty = true;
		this.source = source.getKey();
		this.etag = ((ContactSource) source).getIdentifier();
		this.syncAnchor = ((ContactSource) source).getSyncAnchor();
	}


	@Override
	public boolean hasFeature(int features)
	{
		// True only if features sets no bit outside 1 and 8: 8 or 9 give true, 2 gives false.
		return (features & 9) == features;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{
		// Only a synced contact (state 1) with the same key and etag matches; matchesIdentifier
		// checks compatibility first, so the cast is reached only for a ContactSource.
		return (state == 1) && matchesIdentifier(entity) && TextUtils.equals(etag, ((ContactSource) entity).getIdentifier());
	}


	@Override
	public SyncEntity[] loadEntities()
	{
		registerListener();
		// Returns a copy as an array; entries marked deleted are still included.
		return (entrySet().toArray(new SyncEntity[entrySet().size()]));
	}


	@Override
	public String getKey()
	{
		return source;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity obj) throws Exception
	{
		// Keys are compared with TextUtils.equals, so two null keys also match.
		return isCompatible(obj) && TextUtils.equals(getKey(), obj.getKey());
	}


	@Override
	public int getSyncState()
	{
		return state;
	}


	@Override
	public SyncEntity insertEntity(SyncEntity entity)
	{
		// insert an entity, depending on the type of entry determine the actual class
		for (Class<? extends SyncEntity> entityClass : syncClassEntries.keySet())
		{
			try
			{
				// The first registered source class the entity is an instance of wins; if more
				// than one fits, the pick follows HashMap order. The entry class needs a public
				// constructor taking a SyncEntity.
				if (entityClass.isInstance(entity))
				{
					// now we know the entity
					org.dmfs.contacts.entities.SyncEntity newObj = syncClassEntries.get(entityClass).getConstructor(SyncEntity.class).newInstance(entity);
					entrySet().add(newObj);
					dirty = true;
					return newObj;
				}
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		// Reached when no registered class matches or every matching construction failed.
		return null;
	}


	@Override
	public SyncEntity findCounterpart(SyncEntity template) throws Exception
	{
		// A linear scan over all entries, including those marked deleted, returning the first
		// whose identifier matches.
		for (SyncEntity entry : loadEntities())
		{
			if (entry.matchesIdentifier(template))
			{
				return entry;
			}
		}
		return null;
	}


	@Override
	public boolean isGroup()
	{
		return false;
	}


	@Override
	public String getDescription()
	{
		return "org.dmfs.contacts.Contact:" + id;
	}


	@Override
	public void removeEntity(SyncEntity entity)
	{
		// Entries not in the set are ignored; a contained one stays in the set, marked deleted,
		// and the contact becomes dirty.
		if (entrySet().contains(entity))
		{
			((org.dmfs.contacts.entities.SyncEntity) entity).markDeleted();
			dirty = true;
		}

	}


	@Override
	public String getGroupType()
	{
		// not a group
		return null;
	}


	@Override
	public SyncEntity[] getChildren()
	{
		return loadEntities();
	}


	@Override
	public boolean markSynced()
	{
		return false;
	}


	@Override
	public String getSyncAnchor()
	{
		return this.syncAnchor;
	}

}
