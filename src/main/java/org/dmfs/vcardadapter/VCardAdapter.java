/*
 * Adapts one vCard stored on a CardDAV server to the contact sync framework, as both a
 * ContactSource and a SyncEndpoint. In one direction, loadEntities downloads the card, normalizes
 * it and wraps each property in a VCardEntity handler found through the static propertyHandlers
 * registry. In the other, copyFrom and insertEntity build handlers from local SyncEntity objects
 * through adaptersByClass. prepareSync then applies every handler to the card and creates, updates
 * or deletes the server resource through CardDavSyncClient. markSynced drops the cached card and
 * handlers, so a later loadEntities fetches the card again.
 */
package org.dmfs.vcardadapter;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.carddav.FeatureFlags;
import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.dav.CardDavSyncClient;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.SyncEndpoint;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPostal;
import org.dmfs.sync.entities.contacts.SyncAnniversary;
import org.dmfs.sync.entities.contacts.SyncBirthday;
import org.dmfs.sync.entities.contacts.ContactSource;
import org.dmfs.sync.entities.contacts.SyncGroup;
import org.dmfs.sync.entities.contacts.DisplayNameSource;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.sync.entities.contacts.SyncIM;
import org.dmfs.sync.entities.contacts.SyncMember;
import org.dmfs.sync.entities.contacts.SyncNickname;
import org.dmfs.sync.entities.contacts.SyncNote;
import org.dmfs.sync.entities.contacts.SyncOrganization;
import org.dmfs.sync.entities.contacts.SyncPhone;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.sync.entities.contacts.SyncRelatedName;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.sync.entities.contacts.SyncStructuredName;
import org.dmfs.sync.entities.contacts.SyncTitle;
import org.dmfs.sync.entities.contacts.SyncUrl;
import org.dmfs.tools.CertificateCodec;
import org.dmfs.values.ValueException;
import org.dmfs.contacts.entities2.ContactPhone;
import org.dmfs.contacts.entities2.ContactPhoto;
import org.dmfs.contacts.entities2.ContactRelatedName;
import org.dmfs.contacts.entities2.ContactRole;
import org.dmfs.contacts.entities2.ContactTitle;
import org.dmfs.contacts.entities2.ContactUrl;
import org.dmfs.contacts.entities2.IMEntity;
import org.dmfs.contacts.entities2.MemberEntity;
import org.dmfs.contacts.entities2.NicknameEntity;
import org.dmfs.contacts.entities2.NoteEntity;
import org.dmfs.contacts.entities2.OrganizationEntity;
import org.dmfs.contacts.entities2.PhoneticFirstNameEntity;
import org.dmfs.contacts.entities2.PhoneticLastNameEntity;
import org.dmfs.contacts.entities2.PhoneticMiddleNameEntity;
import org.dmfs.contacts.entities2.StructuredNameEntity;
import org.dmfs.contacts.entities2.VCardAnniversaryEntity;
import org.dmfs.contacts.entities2.VCardBirthdayEntity;
import org.dmfs.contacts.entities2.VCardDisplayNameEntity;
import org.dmfs.contacts.entities2.VCardEmailEntity;
import org.dmfs.contacts.entities2.VCardEntity;
import org.dmfs.contacts.entities2.VCardGroupEntity;
import org.dmfs.contacts.entities2.VCardPostalEntity;

/**
 * An adapter that manages a vCard.
 */
public class VCardAdapter implements ContactSource, SyncEndpoint
{
	/**
	 * Maps a local SyncEntity class to the VCardEntity class that writes it into a card;
	 * registering the same entity class again replaces the earlier handler.
	 */
	private final static Map<Class<? extends SyncEntity>, Class<? extends VCardEntity>> adaptersByClass = new HashMap<Class<? extends SyncEntity>, Class<? extends VCardEntity>>();
	/**
	 * Maps a vCard property name such as "TEL" to the handler classes that can parse it; several
	 * names can share one handler class.
	 */
	private final static Map<String, Set<Class<? extends VCardEntity>>> propertyHandlers = new HashMap<String, Set<Class<? extends VCardEntity>>>();

	private final CardDavSyncClient davConnection;

	/**
	 * The starting value 5 is always replaced by a constructor; prepareSync moves it to 4 after a
	 * server delete and to 1 after an upload.
	 */
	private int state = 5;
	private String href;
	private String etag;
	private VCard vCard;

	/**
	 * Filled only for IMEntity handlers and grouped by getKey(), so removeEntity can delete every
	 * IM property sharing a key.
	 */
	private Map<String, Set<VCardEntity>> propertiesByName;

	/**
	 * Every handler for this card, whether parsed from the server or built from a local entity;
	 * created lazily by getProperties() and dropped by markSynced.
	 */
	private Set<VCardEntity> properties;

	private static boolean initialized = false;

	private boolean isGroup;
	private String uid;
	private String serverKind;

	/**
	 * Local contact this card was copied from; prepareSync reports the new etag to it after an
	 * upload.
	 */
	private ContactSource parentEntity = null;

	/**
	 * X-ABLABEL properties keyed by their upper-cased vCard group, matched to propertiesByKey at
	 * the end of loadEntities.
	 */
	private Map<String, TextEntity> textEntities;
	/**
	 * Handler for each grouped property keyed by upper-cased group; if several properties share a
	 * group, the last one parsed wins.
	 */
	private Map<String, VCardEntity> propertiesByKey;

	/**
	 * Set by markForDeletion; the next prepareSync then deletes the card on the server instead of
	 * uploading it.
	 */
	private boolean dirty = false;
	private boolean changed = false;

	/**
	 * Registers handlers when the class loads; registerHandlers leaves initialized false when
	 * contacts are disabled, so the constructors try again.
	 */
	static
	{
		registerHandlers();
		VCard.registerComponent();
	}


	/**
	 * Wraps a card that exists on the server; nothing is fetched until loadEntities needs the
	 * card.
	 */
	public VCardAdapter(CardDavSyncClient davConnection, String href, String etag, int state)
	{
		this.vCard = null;
		this.href = null;
		this.etag = null;
		this.isGroup = false;
		this.serverKind = null;

		if (!initialized)
		{
			registerHandlers();
		}

		this.href = href;
		this.etag = etag;
		this.davConnection = davConnection;
		this.state = state;
	}


	/**
	 * Builds a new card from a local contact; state 6 keeps loadEntities from fetching anything,
	 * and prepareSync creates the resource on the server.
	 */
	public VCardAdapter(SyncEntity entity, CardDavSyncClient davConnection) throws Exception
	{
		this.vCard = null;
		this.href = null;
		this.etag = null;
		this.isGroup = false;
		this.serverKind = null;

		if (!isCompatible(entity))
		{
			throw new IOException("incompatible syncClass");
		}
		if (!initialized)
		{
			registerHandlers();
		}

		// Takes the local entity's key as href; if that key is empty, prepareSync later derives
		// the href from the uid.
		this.href = ((ContactSource) entity).getKey();
		this.davConnection = davConnection;
		this.state = 6;

		copyFrom(entity);
	}


	/**
	 * Adds the handler to both registries; registering the same class for a name twice leaves one
	 * entry, because the per-name set is a HashSet.
	 */
	public static void registerHandler(Class<? extends VCardEntity> handler, Class<? extends SyncEntity> entityClass, String key)
	{
		adaptersByClass.put(entityClass, handler);
		Set<Class<? extends VCardEntity>> handlers = propertyHandlers.get(key);
		if (handlers == null)
		{
			handlers = new HashSet<Class<? extends VCardEntity>>();
			propertyHandlers.put(key, handlers);
		}
		handlers.add(handler);
	}


	/**
	 * Keys are upper-cased so that label groups and property groups match regardless of case; an
	 * empty or null group is ignored.
	 */
	private void putTextEntity(String key, TextEntity entity)
	{
		if (!TextUtils.isEmpty(key))
		{
			if (this.textEntities == null)
			{
				textEntities = new HashMap<String, TextEntity>();
			}
			this.textEntities.put(key.toUpperCase(), entity);
		}
	}


	private void putProperty(String key, VCardEntity entity)
	{
		if (!TextUtils.isEmpty(key))
		{
			if (this.propertiesByKey == null)
			{
				propertiesByKey = new HashMap<String, VCardEntity>();
			}
			this.propertiesByKey.put(key.toUpperCase(), entity);
		}
	}


	/**
	 * Normalizes a card before upload; the first PropertyException, ValueException or
	 * EntityNotFoundException is printed and skips all later steps.
	 */
	private void fixupCard(VCard vCard)
	{
		try
		{
			vCard.setProperty(VCard.createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));

			Time now = new Time("UTC");
			now.setToNow();
			// REV gets the current UTC time in the RFC 2445 form produced by Time.format2445.
			vCard.setProperty(VCard.createEntity("", "REV", now.format2445()));

			/*
			 * uniform multiple CATEGORIES properties into a single one with multiple text values
			 */
			Collection<PropertyWrapper> categoriesSet = vCard.getProperties("CATEGORIES");
			// Merges several CATEGORIES properties into one; a card with a single CATEGORIES
			// property stays as it is.
			if (categoriesSet != null && categoriesSet.size() > 1)
			{
				vCard.setProperty(VCard.createEntity("", "CATEGORIES", categoriesSet));
			}

			/*
			 * Check if a FN property exists. If not then add one built from the first non-empty N property or from the organization name.
			 */
			TextEntity fn = (TextEntity) vCard.getProperty("FN");
			if (fn == null || TextUtils.isEmpty(fn.getText()))
			{
				Log2.d("org.dmfs.vcardadapter.VCardAdapter", "adding FN");
				String newFN = null;
				Collection<PropertyWrapper> n = vCard.getProperties("N");
				if (n != null)
				{
					for (PropertyWrapper entry : n)
					{
						if (!((StructuredTextEntity) entry).isEmpty())
						{
							StructuredTextEntity nprop = (StructuredTextEntity) entry;
							// The FN text comes from the first non-empty N property, joined with
							// spaces using the component order 3, 1, 2, 0, 4.
							newFN = CertificateCodec.join(nprop.getComponents(), " ", 3, 1, 2, 0, 4);
							break;
						}
					}
				}
				// Falls back to the organization name only when N yields no text; the loop does
				// not break, so component 0 of the last ORG iterated wins.
				Collection<PropertyWrapper> orgs = vCard.getProperties("ORG");

				if (TextUtils.isEmpty(newFN) && orgs != null)
				{
					for (PropertyWrapper org : orgs)
					{
						StructuredTextEntity orgProp = (StructuredTextEntity) org;
						newFN = orgProp.getComponent(0);
					}
					// Marks the card as a company only when the ORG name actually supplied the FN.
					if (!TextUtils.isEmpty(newFN))
					{
						vCard.setProperty(VCard.createEntity("", "X-ABSHOWAS", "COMPANY"));
					}
				}

				// FN is always written, as an empty string if neither N nor ORG gave a name.
				vCard.setProperty(VCard.createEntity("", "FN", newFN == null ? "" : newFN));
			}
			/*
			 * Make sure there is an N entity with at least a single empty value in place
			 */
			if (vCard.getProperties("N").size() == 0)
			{
				// A card without N gets one N with a single empty component, so the card still
				// carries an N property.
				Log2.d("org.dmfs.vcardadapter.VCardAdapter", "adding N");
				vCard.addProperty(VCard.createEntity("", "N", new String[] { "" }));
			}
			else
			{
				/*
				 * If there a non-empty N: fields then remove any X-ABSHOWAS flag.
				 */
				boolean hasName = false;
				// The X-ABSHOWAS flag is dropped as soon as any N property has content, because
				// the contact then shows its personal name.
				for (PropertyWrapper entry : vCard.getProperties("N"))
				{
					if (!((StructuredTextEntity) entry).isEmpty())
					{
						hasName = true;
						break;
					}
				}

				if (hasName)
				{
					vCard.removeProperties("X-ABSHOWAS");
				}
			}

		}
		catch (PropertyException e)
		{
			e.printStackTrace();
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
		catch (EntityNotFoundException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Groups handlers by getKey() into propertiesByName; duplicates within a key collapse because
	 * each group is a HashSet.
	 */
	private void indexProperty(VCardEntity entity) throws Exception
	{
		if (propertiesByName == null)
		{
			propertiesByName = new HashMap<String, Set<VCardEntity>>();
		}
		String key = entity.getKey();
		Set<VCardEntity> index = propertiesByName.get(key);
		if (index == null)
		{
			index = new HashSet<VCardEntity>();
			propertiesByName.put(key, index);
		}
		index.add(entity);
	}


	private Set<VCardEntity> getProperties()
	{
		if (properties == null)
		{
			properties = new HashSet<VCardEntity>();
		}
		return properties;
	}


	/**
	 * Fills both registries according to the feature flags read at call time; when contacts are
	 * disabled it returns early and leaves initialized false.
	 */
	private static void registerHandlers()
	{
		if (!FeatureFlags.contactsEnabled)
		{
			return;
		}

		registerHandler(VCardPostalEntity.class, SyncPostal.class, "ADR");
		if (SyncSettings.birthdaysEnabled)
		{
			registerHandler(VCardBirthdayEntity.class, SyncBirthday.class, "BDAY");
		}
		registerHandler(VCardEmailEntity.class, SyncEmail.class, "EMAIL");
		registerHandler(VCardDisplayNameEntity.class, DisplayNameSource.class, "FN");
		registerHandler(StructuredNameEntity.class, SyncStructuredName.class, "N");
		if (SyncSettings.photosEnabled)
		{
			registerHandler(ContactPhoto.class, SyncPhoto.class, "PHOTO");
		}
		registerHandler(ContactPhone.class, SyncPhone.class, "TEL");
		registerHandler(ContactPhone.class, SyncPhone.class, "X-MS-TEL");
		registerHandler(MemberEntity.class, SyncMember.class, "MEMBER");
		registerHandler(MemberEntity.class, SyncMember.class, "X-ADDRESSBOOKSERVER-MEMBER");

		if (FeatureFlags.extendedProperties)
		{
			registerHandler(VCardAnniversaryEntity.class, SyncAnniversary.class, "X-ANNIVERSARY");
			registerHandler(VCardAnniversaryEntity.class, SyncAnniversary.class, "ANNIVERSARY");
			registerHandler(NoteEntity.class, SyncNote.class, "NOTE");
			registerHandler(OrganizationEntity.class, SyncOrganization.class, "ORG");
			registerHandler(ContactRole.class, SyncRole.class, "ROLE");
			registerHandler(ContactTitle.class, SyncTitle.class, "TITLE");
			registerHandler(ContactUrl.class, SyncUrl.class, "URL");
			registerHandler(NicknameEntity.class, SyncNickname.class, "NICKNAME");
			registerHandler(VCardGroupEntity.class, SyncGroup.class, "CATEGORIES");
			registerHandler(IMEntity.class, SyncIM.class, "IMPP");
			registerHandler(IMEntity.class, SyncIM.class, "X-AIM");
			registerHandler(IMEntity.class, SyncIM.class, "X-GADUGADU");
			registerHandler(IMEntity.class, SyncIM.class, "X-GROUPWISE");
			registerHandler(IMEntity.class, SyncIM.class, "X-ICQ");
			registerHandler(IMEntity.class, SyncIM.class, "X-JABBER");
			registerHandler(IMEntity.class, SyncIM.class, "X-MSN");
			registerHandler(IMEntity.class, SyncIM.class, "X-SKYPE");
			registerHandler(IMEntity.class, SyncIM.class, "X-SKYPE-USERNAME");
			registerHandler(IMEntity.class, SyncIM.class, "X-TWITTER");
			registerHandler(IMEntity.class, SyncIM.class, "X-QQ");
			registerHandler(IMEntity.class, SyncIM.class, "X-YAHOO");
			registerHandler(PhoneticFirstNameEntity.class, SyncPhoneticFirstName.class, "X-PHONETIC-FIRST-NAME");
			registerHandler(PhoneticMiddleNameEntity.class, SyncPhoneticMiddleName.class, "X-PHONETIC-MIDDLE-NAME");
			registerHandler(PhoneticLastNameEntity.class, SyncPhoneticLastName.class, "X-PHONETIC-LAST-NAME");
			registerHandler(ContactRelatedName.class, SyncRelatedName.class, "X-ABRELATEDNAMES");
		}

		// Reached only after a complete registration, so the constructors skip further calls.
		initialized = true;
	}


	/**
	 * The etag serves as the identifier, so matches() can detect server-side changes.
	 */
	@Override
	public String getIdentifier()
	{
		return etag;
	}


	@Override
	public String getHashFor(String property)
	{
		return null;
	}


	/**
	 * Creates a {@link VCardEntity} for the given property.
	 */
	public SyncEntity createEntityFromProperty(PropertyWrapper property)
	{
		// Used while inflating a downloaded card; returns the first handler that constructs from
		// the property, or null if the name has no handler or none can be built.
		String name = property.getName();
		// X-ABLABEL text is kept aside by group and later attached to the property in the same
		// group by loadEntities.
		if (property instanceof TextEntity && TextUtils.equals(name, "X-ABLABEL"))
		{
			putTextEntity(property.getGroup(), (TextEntity) property);
		}

		// In registerHandlers each name gets a single handler class; if reflection fails for one
		// class, the loop moves on to the next.
		Set<Class<? extends VCardEntity>> handlers = propertyHandlers.get(name);
		if (handlers != null)
		{
			for (Class<? extends VCardEntity> handler : handlers)
			{
				Constructor<? extends VCardEntity> c;
				try
				{
					c = handler.getConstructor(new Class<?>[] { PropertyWrapper.class });

					// Handlers must provide a public constructor taking a PropertyWrapper;
					// otherwise NoSuchMethodException is printed and this handler is skipped.
					VCardEntity adapter = c.newInstance(new Object[] { property });
					getProperties().add(adapter);

					if (adapter instanceof IMEntity)
					{
						indexProperty(adapter);
					}

					// Recording the handler by group lets a label such as item1.X-ABLABEL be
					// matched to item1.TEL.
					putProperty(property.getGroup(), adapter);

					return adapter;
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
					e.printStackTrace();
				}
			}
		}

		return null;
	}


	@Override
	public void storeState(String property, String value)
	{
	}


	@Override
	public void applyChanges(List<SyncEntity> changedEntities)
	{
	}


	/**
	 * True only when feature is 0 or 1; for example, 1 gives (1 & 1) == 1, while 3 gives 1 != 3.
	 */
	@Override
	public boolean supportsMode(int feature)
	{
		return (1 & feature) == feature;
	}


	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof ContactSource;
	}


	@Override
	public boolean prepareSync(Cancellation cancellation) throws Exception
	{
		// Groups are never uploaded here; the result comes only from shouldSkipSync(), which
		// subclasses may override.
		if (isGroup)
		{
			if (shouldSkipSync())
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		// The local variable captures the deletion flag and then also collects changes reported by
		// the handlers; it is also the method's return value.
		boolean dirty = this.dirty;

		// A card marked for deletion is deleted on the server once; state 4 stops any later upload
		// or second delete.
		if (this.dirty && this.state != 4)
		{
			davConnection.deleteVCard(href);

			this.dirty = false;
			this.changed = false;
			this.state = 4;
			return true;
		}

		if (this.state != 4)
		{
			if (this.vCard == null)
			{
				// The card flags always include 0x1d, plus 128 when SyncSettings.useUsAscii is
				// set.
				this.vCard = new VCard((SyncSettings.useUsAscii ? 128 : 0) | 0x1d);
			}

			// applyToCard returns whether the handler changed the card; a single true is enough to
			// trigger a PUT below.
			for (SyncEntity property : getProperties())
			{
				dirty |= ((VCardEntity) property).applyToCard(this.vCard);
			}

			// Only a card built from a local entity without a server path is created with a new
			// resource; every other card is updated in place.
			if (this.state == 6 && TextUtils.isEmpty(href))
			{
				fixupCard(this.vCard);

				// The resource path is derived from the uid, so uid must be set by copyFrom before
				// this runs.
				this.href = davConnection.resolvePath(this.uid + ".vcf");

				vCard.setProperty(VCard.createEntity("", "UID", uid));

				boolean success = false;
				// Allows three attempts: retry is decremented first, so the third network failure
				// (retry 0) is rethrown, while a null or empty etag returned without an exception
				// just triggers the next attempt.
				int retry = 3;
				do
				{
					retry--;
					try
					{
						this.etag = davConnection.createVCard(this.href, vCard);
						Log2.i("org.dmfs.vcardadapter.VCardAdapter", "new etag:" + this.etag);
						success = (etag != null && etag.length() > 0);
					}
					catch (ConnectTimeoutException e)
					{
						if (retry <= 0)
						{
							throw e;
						}
					}
					catch (UnknownHostException e)
					{
						if (retry <= 0)
						{
							throw e;
						}
					}
					catch (SocketTimeoutException e)
					{
						if (retry <= 0)
						{
							throw e;
						}
					}
					catch (SocketException e)
					{
						if (retry <= 0)
						{
							throw e;
						}
					}
					catch (SSLProtocolException e)
					{
						// SSLProtocolException extends SSLException, so Java requires this catch
						// to come before the SSLException one; both retry in the same way.
						if (retry <= 0)
						{
							throw e;
						}
					}
					catch (SSLException e)
					{
						if (retry <= 0)
						{
							throw e;
						}
					}
					catch (DavException e)
					{
						// any dav related exception should result in an direct abort of the sync -> propagated forward!
						throw (Exception) new Exception("something went terribly wrong!").initCause(e);
					}
					catch (Exception e)
					{
						// Any other failure is logged and retried; after the last attempt it is
						// wrapped as "could not upload new resource".
						Log2.i("org.dmfs.vcardadapter.VCardAdapter", e.toString());
						if (retry <= 0)
						{
							throw (Exception) new Exception("could not upload new resource").initCause(e);
						}
					}
				}
				while (retry > 0 && !success);
				if (!success)
				{
					throw new Exception("could not upload new resource");
				}
				else if ("no etag returned".equals(this.etag))
				{
					// This exact etag text makes the whole sync be cancelled after a successful
					// upload.
					cancellation.cancel();
				}

				this.state = 1;
				// Forces a true result after a create, so the parent is given the new etag even if
				// no handler reported a change.
				dirty = true;
			}
			else if (dirty)
			{
				// Existing cards are normalized and sent with the old etag as the PUT condition;
				// the returned etag replaces the old one.
				fixupCard(this.vCard);

				this.etag = davConnection.putVCard(this.href, this.etag, this.vCard);
				this.state = 1;
			}

			// The parent stores the etag under this card's href, so later syncs can tell if the
			// server copy has changed.
			if (dirty && this.parentEntity != null)
			{
				((SyncEndpoint) this.parentEntity).storeState(getKey(), this.etag);
			}
		}
		// The result reports whether anything was written to the server; after a delete the method
		// returns true earlier.
		this.changed = false;

		return dirty;
	}


	/**
	 * Decides whether a failed insert is an error: entities with no registered class are skipped
	 * quietly by copyFrom.
	 */
	private static boolean hasHandler(SyncEntity entity)
	{
		for (Class<? extends SyncEntity> clazz : adaptersByClass.keySet())
		{
			if (clazz.isInstance(entity))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Replaces the card contents with the local entity: every current handler is marked deleted
	 * before new ones are inserted from the entity's children.
	 */
	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		if (!isCompatible(entity))
		{
			throw new Exception("incompatible entity");
		}

		// loadEntities inflates a server card first, so its properties can be marked deleted; for
		// a new card in state 6 nothing is fetched.
		for (SyncEntity clEntity : loadEntities())
		{
			((VCardEntity) clEntity).markDeleted();
		}

		ContactSource source = (ContactSource) entity;
		for (SyncEntity newEntities : source.getChildren())
		{
			// Throws SyncException when a child has a registered handler class but no handler
			// could be built from it.
			if (insertEntity(newEntities) == null && hasHandler(newEntities))
			{
				throw new SyncException("could not copy property");
			}
		}

		this.parentEntity = (ContactSource) entity;
		this.changed = true;
		// The sync anchor becomes the uid, which prepareSync uses for the resource name and the
		// UID property of a new card.
		this.uid = ((ContactSource) entity).getSyncAnchor();
		this.isGroup = ((ContactSource) entity).isGroup();
		this.serverKind = source.getGroupType();
	}


	public boolean shouldSkipSync()
	{
		return false;
	}


	@Override
	public boolean hasFeature(int feature)
	{
		// True only for features 0, 1, 4 and 5; for example, 6 gives (5 & 6) = 4, and 4 != 6.
		return (5 & feature) == feature;
	}


	@Override
	public boolean matches(SyncEntity newCounterpart) throws Exception
	{
		// Matches only a counterpart in state 1 with the same href whose identifier equals this
		// card's etag.
		return newCounterpart.getSyncState() == 1 && matchesIdentifier(newCounterpart) && TextUtils.equals(etag, ((ContactSource) newCounterpart).getIdentifier());
	}


	/**
	 * Inflates the card at most once per cycle: only when no card is cached, the state is not 6
	 * and an href exists; otherwise the cached handlers are returned.
	 */
	@Override
	public SyncEntity[] loadEntities() throws EntityNotFoundException, PropertyException, SyncException, ValueException
	{
		/*
		 * Inflate the corresponding VCard
		 */
		if (this.vCard == null && this.state != 6 && !TextUtils.isEmpty(this.href))
		{
			// A null card means the server returned no data, which aborts with SyncException.
			vCard = this.davConnection.getVCard(this.href);

			if (vCard == null)
			{
				Log2.e("org.dmfs.vcardadapter.VCardAdapter", "no vCard data returned for: " + this.href);
				throw new SyncException("no vCard data returned for: " + this.href);
			}
			if (TextUtils.isEmpty(etag))
			{
				/*
				 * If we have no etag, try to use the profile to create one!!!
				 */
				this.etag = vCard.getProfile();
			}
			// Adds a random UUID as UID when the card has none, so uid is always set below.
			if (vCard.getProperty("UID") == null)
			{
				Log2.d("org.dmfs.vcardadapter.VCardAdapter", "VCard has no uid! Adding one right now.");
				vCard.addProperty(VCard.createEntity("", "UID", UUID.randomUUID().toString()));
			}

			TextEntity addressBookServerKind = (TextEntity) vCard.getProperty("X-ADDRESSBOOKSERVER-KIND");
			TextEntity kind = (TextEntity) vCard.getProperty("KIND");
			// The card is treated as a group when either X-ADDRESSBOOKSERVER-KIND or KIND equals
			// "group", ignoring case.
			this.isGroup = (addressBookServerKind != null && "group".equalsIgnoreCase(addressBookServerKind.getText()))
				|| (kind != null && "group".equalsIgnoreCase(kind.getText()));

			if (isGroup)
			{
				this.serverKind = "apple";
			}

			/*
			 * Detect company contacts.
			 */
			boolean isCompany = false;

			// A card is a company contact if any X-ABSHOWAS is COMPANY, KIND is ORG, or an ORG
			// exists while N is missing or empty.
			for (PropertyWrapper labelA : vCard.getProperties("X-ABSHOWAS"))
			{
				isCompany |= "COMPANY".equalsIgnoreCase(((TextEntity) labelA).getText());
			}

			isCompany |= (kind != null && "ORG".equalsIgnoreCase(kind.getText()));

			if (vCard.getProperties("ORG").size() > 0)
			{
				PropertyWrapper n = vCard.getProperty("N");
				isCompany |= (n == null || ((StructuredTextEntity) n).isEmpty());
			}

			// The FN is removed from company contacts, and only when extended properties are
			// enabled.
			if (isCompany && FeatureFlags.extendedProperties)
			{
				/*
				 * Company contacts get their FN property removed.
				 */
				Log2.i("org.dmfs.vcardadapter.VCardAdapter", "is company contact");
				vCard.removeProperties("FN");
			}

			/*
			 * Split up categories
			 */
			if (FeatureFlags.extendedProperties)
			{
				// Iterates over a copy, because the loop removes and adds CATEGORIES properties on
				// the card itself.
				HashSet<PropertyWrapper> categories = new HashSet<PropertyWrapper>(vCard.getProperties("CATEGORIES"));
				for (PropertyWrapper labelC : categories)
				{
					TextListEntity categoryListEntity = (TextListEntity) labelC;
					TextListEntity[] categoryListEntities = categoryListEntity.getEntities(",");
					// A CATEGORIES property with no entities, or with one entity whose first value
					// is empty, is removed.
					if (categoryListEntities == null || categoryListEntities.length == 0)
					{
						// remove empty property
						vCard.removeProperty(labelC);
						continue;
					}
					if (categoryListEntities.length == 1)
					{
						String[] test = categoryListEntities[0].getValues(",");
						if (test.length == 0)
						{
							// remove empty property
							vCard.removeProperty(labelC);
							continue;
						}
						else if (TextUtils.isEmpty(test[0]))
						{
							// remove empty property
							vCard.removeProperty(labelC);
							continue;
						}
					}
					// When getEntities yields several entities, the original property is replaced
					// by one CATEGORIES property per entity that has a non-empty first value.
					if (categoryListEntities.length > 1)
					{
						vCard.removeProperty(labelC);
						Log2.i("org.dmfs.vcardadapter.VCardAdapter", "removing " + labelC.toString());
						for (TextListEntity subEntity : categoryListEntities)
						{
							String[] test = subEntity.getValues(",");
							if (test.length == 0)
							{
								// skip empty property
								Log2.i("org.dmfs.vcardadapter.VCardAdapter", "not adding empty category");
								continue;
							}
							else if (TextUtils.isEmpty(test[0]))
							{
								// skip empty property
								Log2.i("org.dmfs.vcardadapter.VCardAdapter", "not adding empty category");
								continue;
							}

							vCard.addProperty(subEntity);
							Log2.i("org.dmfs.vcardadapter.VCardAdapter", "adding " + subEntity.toString());
						}
					}
				}
			}

			/*
			 * Extract the uid
			 */
			try
			{
				// A missing or non-text UID is ignored, and uid keeps its earlier value.
				uid = ((TextEntity) vCard.getProperty("UID")).getText();
			}
			catch (Exception e)
			{
				// maybe log this - but this could happen if the uid property is not set at all!
			}

			// Wraps every remaining property; those without a handler return null and are dropped.
			for (PropertyWrapper property : vCard.getAllProperties())
			{
				createEntityFromProperty(property);
			}

			// Labels are attached only after all properties are parsed, because a label may come
			// before its property in the card.
			if (textEntities != null && propertiesByKey != null)
			{
				for (String key : textEntities.keySet())
				{
					TextEntity text = textEntities.get(key);
					VCardEntity entity = propertiesByKey.get(key);
					if (entity != null)
					{
						entity.loadLabel(text);
					}
				}
			}
		}

		// Returns the cached handlers, including any inserted locally or marked deleted.
		return getProperties().toArray(new SyncEntity[0]);
	}


	@Override
	public String getKey()
	{
		return this.href;
	}


	/**
	 * Identity is the href alone; etags are compared only in matches().
	 */
	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		/*
		 * simple check if we can apply this
		 */
		return isCompatible(entity) && TextUtils.equals(this.getKey(), entity.getKey());
	}


	@Override
	public int getSyncState()
	{
		return state;
	}


	/**
	 * Uses the first registered class in map iteration order that the entity is an instance of; a
	 * reflection failure moves on to the next key, and null means no class fits.
	 */
	@Override
	public SyncEntity insertEntity(SyncEntity newEntity)
	{
		/*
		 * Create a matching vCard property for the given entity
		 */
		for (Class<? extends SyncEntity> clazz : adaptersByClass.keySet())
		{
			try
			{
				if (clazz.isInstance(newEntity))
				{
					// Handlers must provide a public constructor taking a SyncEntity.
					Constructor<? extends VCardEntity> c = adaptersByClass.get(clazz).getConstructor(new Class[] { SyncEntity.class });

					VCardEntity vCardAdapter = c.newInstance(new Object[] { newEntity });
					getProperties().add(vCardAdapter);

					if (vCardAdapter instanceof IMEntity)
					{
						indexProperty(vCardAdapter);
					}

					this.changed = true;
					return vCardAdapter;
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
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}


	@Override
	public SyncEntity findCounterpart(SyncEntity entity) throws Exception
	{
		/*
		 * Find a matching property
		 */
		for (SyncEntity property : getProperties())
		{
			// Returns the first handler, in set iteration order, that claims the same identity as
			// the entity.
			if (property.matchesIdentifier(entity))
			{
				return property;
			}
		}
		return null;
	}


	/**
	 * Every handler's markSynced is called, because &= does not short-circuit; the result is true
	 * only if all of them return true.
	 */
	@Override
	public boolean markSynced()
	{
		/*
		 * Return true when all properties have been cleaned up
		 */
		boolean result = true;
		for (SyncEntity property : getProperties())
		{
			result &= property.markSynced();
		}
		if (result)
		{
			// Dropping the card and the handlers makes the next loadEntities fetch a fresh copy
			// from the server.
			this.vCard = null;
			if (properties != null)
			{
				getProperties().clear();
				properties = null;
			}
		}
		return result;
	}


	@Override
	public String getDescription()
	{
		return href;
	}


	/**
	 * Ignores entities that are not handlers of this card; deletion only marks them, and
	 * prepareSync then applies the change.
	 */
	@Override
	public void removeEntity(SyncEntity entity) throws Exception
	{
		if (getProperties().contains(entity))
		{
			((VCardEntity) entity).markDeleted();

			this.changed = true;

			// Also marks IM handlers with the same key deleted, so IM properties that share the
			// key are removed together.
			if (propertiesByName != null)
			{
				String key = entity.getKey();
				Set<VCardEntity> index = propertiesByName.get(key);
				if (index != null)
				{
					// also remove all indexed properties with the same id
					for (VCardEntity innerEntity : index)
					{
						innerEntity.markDeleted();
					}
				}
			}
		}
	}


	@Override
	public SyncEntity[] getChildren() throws EntityNotFoundException, PropertyException, SyncException, ValueException
	{
		return loadEntities();
	}


	/**
	 * Group status is known only after loadEntities has read the KIND properties, so this may
	 * trigger a download.
	 */
	@Override
	public boolean isGroup() throws EntityNotFoundException, PropertyException, SyncException, ValueException
	{
		/*
		 * We need to fully inflate the vCard in order to tell if the contact is a group or not!
		 */
		loadEntities();
		return this.isGroup;
	}


	@Override
	public String getSyncAnchor()
	{
		return uid;
	}


	@Override
	public String getGroupType()
	{
		return serverKind;
	}


	/**
	 * The next prepareSync deletes the server resource and moves the state to 4 instead of
	 * uploading.
	 */
	public void markForDeletion()
	{
		dirty = true;
		changed = true;
	}
}
