package org.dmfs.mimedir.vcard;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentRegistry;
import org.dmfs.mimedir.ContentProperty;
import org.dmfs.mimedir.EntityDefinition;
import org.dmfs.mimedir.FoldingWriter;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.ComponentNotAllowedException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.util.Flags;

/**
 * implementation of a VCARD file.
 * 
 * 
 */
public class VCard extends Component
{
	/**
	 * Keyed by the exact property name. HashMap lookup is case sensitive, and a second
	 * registration under the same name replaces the first.
	 */
	private static final Map<String, EntityInfo> registry = new HashMap<String, EntityInfo>();

	// some type definitions
	private static final EntityType defaultType = new DefaultTypeParam();
	/**
	 * One shared instance per kind, used by every entity registered with it.
	 */
	private static final EntityType imType = new ImTypeParam();
	private static final EntityType telType = new TelTypeParam();
	private static final EntityType urlType = new UrlTypeParam();
	private static final EntityType addressType = new AddressTypeParam();
	private static final EntityType relatedType = new RelatedTypeParam();

	// register standard entities
	static
	{
		// EMAIL
		registerEntity(new EntityInfo(TextEntity.class, "EMAIL", defaultType));
		// NAME
		registerEntity(new EntityInfo(TextEntity.class, "FN", 1, 1));
		// PRODID
		registerEntity(new EntityInfo(TextEntity.class, "PRODID", 0, 1));

		// NICKNAME
		registerEntity(new EntityInfo(TextEntity.class, "NICKNAME"));
		// NOTE
		registerEntity(new EntityInfo(TextEntity.class, "NOTE"));
		// ROLE
		registerEntity(new EntityInfo(TextEntity.class, "ROLE"));
		// TEL
		registerEntity(new EntityInfo(TextEntity.class, "TEL", telType));
		// TITLE
		registerEntity(new EntityInfo(TextEntity.class, "TITLE"));
		// UID
		registerEntity(new EntityInfo(TextEntity.class, "UID"));
		// REV
		registerEntity(new EntityInfo(TextEntity.class, "REV"));
		// URL
		registerEntity(new EntityInfo(TextEntity.class, "URL", urlType));
		// VERSION
		registerEntity(new EntityInfo(TextEntity.class, "VERSION", 1, 1));

		// IM-specific entities
		// X-AIM
		registerEntity(new EntityInfo(TextEntity.class, "X-AIM", imType));
		// X-JABBER
		registerEntity(new EntityInfo(TextEntity.class, "X-JABBER", imType));
		// X-ICQ
		registerEntity(new EntityInfo(TextEntity.class, "X-ICQ", imType));
		// X-MSN
		registerEntity(new EntityInfo(TextEntity.class, "X-MSN", imType));
		// X-SKYPE
		registerEntity(new EntityInfo(TextEntity.class, "X-SKYPE", imType));
		// X-SKYPE-USERNAME
		registerEntity(new EntityInfo(TextEntity.class, "X-SKYPE-USERNAME", imType));
		// X-TWITTER
		registerEntity(new EntityInfo(TextEntity.class, "X-TWITTER", imType));
		// X-QQ
		registerEntity(new EntityInfo(TextEntity.class, "X-QQ", imType));
		// X-YAHOO
		registerEntity(new EntityInfo(TextEntity.class, "X-YAHOO", imType));
		// X-GROUPWISE
		registerEntity(new EntityInfo(TextEntity.class, "X-GROUPWISE", imType));
		// X-GADU-GADU
		registerEntity(new EntityInfo(TextEntity.class, "X-GADUGADU", imType));

		// standard IM entity
		registerEntity(new EntityInfo(TextEntity.class, "IMPP", imType));
		// phonetic name variants
		registerEntity(new EntityInfo(TextEntity.class, "X-PHONETIC-FIRST-NAME"));
		registerEntity(new EntityInfo(TextEntity.class, "X-PHONETIC-MIDDLE-NAME"));
		registerEntity(new EntityInfo(TextEntity.class, "X-PHONETIC-LAST-NAME"));

		// group vcard entities
		registerEntity(new EntityInfo(TextEntity.class, "KIND", 0, 1));
		registerEntity(new EntityInfo(TextEntity.class, "MEMBER"));

		// X-MS-ExtendedTel
		registerEntity(new EntityInfo(TextEntity.class, "X-MS-TEL"));
		// X-AB properties
		registerEntity(new EntityInfo(TextEntity.class, "X-ABSHOWAS", 0, 1));
		registerEntity(new EntityInfo(TextEntity.class, "X-ABLABEL"));
		registerEntity(new EntityInfo(TextEntity.class, "X-ABRELATEDNAMES", relatedType));

		// addressbookserver variants
		registerEntity(new EntityInfo(TextEntity.class, "X-ADDRESSBOOKSERVER-KIND", 0, 1));
		registerEntity(new EntityInfo(TextEntity.class, "X-ADDRESSBOOKSERVER-MEMBER"));

		// STRUCTURED
		registerEntity(new EntityInfo(StructuredTextEntity.class, "N", 1, 1));
		registerEntity(new EntityInfo(StructuredTextEntity.class, "ADR", addressType));
		registerEntity(new EntityInfo(StructuredTextEntity.class, "ORG"));

		// CATEGORY
		registerEntity(new EntityInfo(TextListEntity.class, "CATEGORIES"));

		// DATES
		registerEntity(new EntityInfo(DateEntity.class, "BDAY", 0, 1));
		// X-ANNIVERSARY and ANNIVERSARY are separate entries; neither is mapped onto the other.
		registerEntity(new EntityInfo(DateEntity.class, "X-ANNIVERSARY", 0, 1));
		registerEntity(new EntityInfo(DateEntity.class, "ANNIVERSARY", 0, 1));
		registerEntity(new EntityInfo(DateEntity.class, "X-ABDATE"));

		registerEntity(new EntityInfo(PhotoEntity.class, "PHOTO"));
	}

	/**
	 * the profile.
	 */
	private String profile;

	/**
	 * create a VCARD.
	 * 
	 * @param flags
	 * @throws EntityNotFoundException
	 */
	public VCard(Integer flags) throws EntityNotFoundException
	{
		super(flags);
		// A new card starts with VERSION 3.0 and this PRODID. addMissingProperties adds the same
		// values if they are absent.
		addEntity(createEntity("", "VERSION", "3.0"));
		addEntity(createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
	}

	/**
	 * create VCARD from a specified EntityDefinition.
	 * 
	 * @param se
	 * @param flags
	 * @throws IOException
	 */
	public VCard(EntityDefinition se, Integer flags) throws IOException
	{
		// The parsing constructor adds no defaults; writeTo fills in missing required properties.
		super(se, flags);
	}

	/**
	 * create entity, with given group, name and value.
	 * 
	 * @param group
	 * @param name
	 * @param value
	 * @return
	 * @throws EntityNotFoundException
	 */
	public static VCardEntity createEntity(String group, String name, Object value) throws EntityNotFoundException
	{
		EntityInfo info = lookupEntityInfo(name);

		try
		{
			// getConstructor matches exact parameter types, so the runtime class of value picks
			// the constructor. For example, String suits text entities, String[] suits structured
			// or list entities, Date suits DateEntity and byte[] suits PhotoEntity. A subclass of
			// those types finds no constructor, and a null value throws NullPointerException,
			// which is not caught here.
			return info.entityClass.getConstructor(String.class, String.class, EntityType.class, value.getClass()).newInstance(group, name, info.type, value);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw (EntityNotFoundException) new EntityNotFoundException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (EntityNotFoundException) new EntityNotFoundException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (EntityNotFoundException) new EntityNotFoundException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (EntityNotFoundException) new EntityNotFoundException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (EntityNotFoundException) new EntityNotFoundException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			// InvocationTargetException wraps an exception thrown inside the entity constructor;
			// it is kept as the cause.
			throw (EntityNotFoundException) new EntityNotFoundException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}

	/**
	 * register an entity info.
	 * 
	 * @param entityInfo
	 *            the entity information
	 */
	public static void registerEntity(EntityInfo entityInfo)
	{
		// Public so that callers can add or override entity kinds. This affects every VCard, since
		// the registry is static.
		registry.put(entityInfo.name, entityInfo);
	}

	/**
	 * register the "VCARD" component.
	 */
	public static void registerComponent()
	{
		ComponentRegistry.register("VCARD", VCard.class);
	}

	/**
	 * find entity class.
	 * 
	 * @param name
	 *            the entity name
	 * @return the located EntityInfo
	 * @throws EntityNotFoundException
	 */
	private static EntityInfo lookupEntityInfo(String name) throws EntityNotFoundException
	{
		EntityInfo info = registry.get(name);

		if (info == null)
		{
			// Both createEntity and parsing fail on names that are not in the registry.
			throw new EntityNotFoundException("\"" + name + "\" not applicable for current profile");
		}

		return info;
	}

	@Override
	protected Class<? extends VCardEntity> getEntityClass(String name) throws EntityNotFoundException
	{
		return lookupEntityInfo(name).entityClass;
	}

	@Override
	public ArrayList<String> toLines(ArrayList<String> r)
	{
		// Unlike writeTo, this does not add missing required properties.
		r.add("BEGIN:VCARD");
		super.toLines(r);
		r.add("END:VCARD");
		return r;
	}

	@Override
	protected PropertyWrapper createEntityFromLine(ContentProperty cp) throws EntityNotFoundException
	{
		String name = cp.getName();
		EntityInfo info;
		try
		{
			info = lookupEntityInfo(name);
		}
		catch (EntityNotFoundException e)
		{
			// flag 16 keeps properties that are not known to this profile
			if (Flags.hasFlag(mFlags, 16))
			{
				return new PropertyWrapper(cp);
			}
			else
			{
				throw e;
			}
		}

		// try to create an entity from the given line
		try
		{
			// Every registered entity class needs a (ContentProperty, EntityType) constructor.
			// info.type is null for entries registered without a type.
			return info.entityClass.getConstructor(ContentProperty.class, EntityType.class).newInstance(cp, info.type);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			// Unlike createEntity, the original exception is not attached as the cause.
			throw new EntityNotFoundException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new EntityNotFoundException("could not instantiate \"" + name + "\"");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new EntityNotFoundException("could not instantiate \"" + name + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new EntityNotFoundException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new EntityNotFoundException("could not instantiate \"" + name + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new EntityNotFoundException("could not instantiate \"" + name + "\"");
		}
	}

	@Override
	public void writeTo(FoldingWriter fw) throws IOException
	{
		// just before we write the stuff we make sure that all required
		// fields are there
		addMissingProperties();

		fw.writeLine("BEGIN:VCARD");
		super.writeTo(fw);
		fw.writeLine("END:VCARD");
	}

	@Override
	public void addComponent(Component component) throws ComponentNotAllowedException
	{
		// A vcard never accepts nested components.
		throw new ComponentNotAllowedException("vcard does not allow components");
	}

	@Override
	public String getContentType()
	{
		return "text/vcard; charset=utf-8";
	}

	/**
	 * Helper method which add some missing required properties to the vcard just
	 * before we write it.
	 */
	public void addMissingProperties()
	{
		try
		{
			if (getEntities("VERSION").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing VERSION");
				addEntity(createEntity("", "VERSION", "3.0"));
			}

			if (getEntities("PRODID").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing PRODID");
				addEntity(createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
			}

			if (getEntities("FN").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing FN");
				// An empty FN is added to satisfy the required count; it carries no name.
				addEntity(createEntity("", "FN", ""));
			}

			if (getEntities("N").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing N");
				// A String[] selects StructuredTextEntity's constructor, giving an N with one
				// empty component.
				addEntity(createEntity("", "N", new String[] { "" }));
			}
			
		}
		catch (EntityNotFoundException e)
		{
			// A failed lookup stops the remaining additions, and the error is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * @return the profile
	 */
	public String getProfile()
	{
		return profile;
	}

	/**
	 * @param profile
	 *            the profile to set
	 */
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

}
