/*
 * Maps one instant-messaging address of a contact between a vCard property and a SyncIM. Reading
 * accepts two forms: an IMPP property, whose URI scheme and X-SERVICE-TYPE parameter give the
 * protocol, or a protocol-specific property, whose name gives it. Sync code pairs entities through
 * getKey, matchesIdentifier and matches. copyFrom takes the other side's values and marks the
 * entity changed. applyToCard then replaces the tracked property on the card. The entity field
 * links this object to the property it must remove on the next write.
 */
package org.dmfs.contacts.entities2;

import java.io.IOException;
import java.net.URI;

import org.dmfs.carddav.syncadapter.SyncSettings;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.vcard.ImTypeParam;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncIM;
import org.dmfs.values.ValueException;

public class IMEntity extends VCardEntity implements SyncIM
{
	/**
	 * Address without any URI scheme; when it is null an update removes the old property and
	 * writes no new one.
	 */
	private String imHandle;
	/**
	 * Type index of the property; applyToCard writes it as a TYPE parameter unless it is 3.
	 */
	private int type;
	/**
	 * Protocol code from ImTypeParam, or -1 when none matched.
	 */
	private int protocol;
	private String serviceType;
	/**
	 * Property read from or last written to the card; applyToCard removes it before writing and
	 * clears it after a delete.
	 */
	private TextEntity entity = null;
	
	public IMEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}
	
	public IMEntity(PropertyWrapper entry) throws IOException, PropertyException, ValueException
	{
		if ("IMPP".equals(entry.getName()))
		{
			TextEntity te = (TextEntity) entry;
			// Text that is not a valid URI makes URI.create throw IllegalArgumentException, which
			// is reported as an IOException.
			URI uri;
			try
			{
				uri = URI.create(te.getText());
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("can not load im from '" + entry.toString() + "'");
			}
			// For the text "xmpp:someone" the handle is "someone", and the scheme "xmpp" goes to
			// getProtocol together with any X-SERVICE-TYPE value.
			imHandle = uri.getSchemeSpecificPart();
			protocol = ImTypeParam.getProtocol(uri.getScheme(), te.getParameter("X-SERVICE-TYPE"), null);
			// -1 means no known protocol matched. The custom service name is then kept in
			// serviceType, and getKey uses it in place of the protocol.
			if (protocol == -1)
			{
				serviceType = ImTypeParam.getCustomProtocol(uri.getScheme(), te.getParameter("X-SERVICE-TYPE"));
			}
			type = te.getTypeIndex();
		}
		else if (ImTypeParam.isImProperty(entry.getName()))
		{
			// protocol specific property, the value is the plain handle
			TextEntity te = (TextEntity) entry;
			// Here only the property name drives the protocol lookup, because the value holds no
			// scheme.
			protocol = ImTypeParam.getProtocol(null, null, entry.getName());
			if (protocol == -1)
			{
				serviceType = ImTypeParam.getCustomProtocol(entry.getName(), null);
			}
			imHandle = te.getText();
			type = te.getTypeIndex();
		}
		else
		{
			throw new IOException("can not load im from '" + entry.toString() + "'");
		}
		this.entity = (TextEntity) entry;
		Log2.debug("org.dmfs.vcardadapter.entity.VCardIMEntity", "Create VCard entity IM from entry " + imHandle + "  " + protocol + "  " + serviceType
				+ "  from '" + entry.toString() + "'");
	}
	
	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncIM.class.isInstance(entity);
	}
	
	/**
	 * Protocol 5 with handle "someone" gives "org.dmfs.sync.entities.contacts.SyncIM5:someone";
	 * protocol -1 with service "Foo" gives "...SyncIMFoo:someone".
	 */
	@Override
	public String getKey()
	{
		// The same handle on two protocols gives two identities. Type is not part of the identity;
		// only matches compares it.
		return "org.dmfs.sync.entities.contacts.SyncIM" + (protocol == -1 ? serviceType : protocol) + ":" + imHandle;
	}
	
	@Override
	public String getHandle()
	{
		return imHandle;
	}
	
	@Override
	public int getType()
	{
		return type;
	}
	
	@Override
	public int getProtocol()
	{
		return protocol;
	}
	
	@Override
	public String getCustomLabel()
	{
		return serviceType;
	}
	
	@Override
	public void copyFrom(SyncEntity entry)
	{
		SyncIM im = (SyncIM) entry;
		imHandle = im.getHandle();
		type = im.getType();
		protocol = im.getProtocol();
		serviceType = im.getCustomLabel();
		changed = true;
	}
	
	@Override
	public boolean applyToCard(VCard card) throws EntityNotFoundException, ParameterException
	{
		// With IM sync off, nothing is written and both flags stay set, so a later run with the
		// setting on still applies the pending change.
		if (!SyncSettings.syncIm)
		{
			return false;
		}
		if (!changed && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			card.removeProperty(entity);
			deleted = false;
			changed = false;
			entity = null;
			return true;
		}
		if (changed)
		{
			if (entity != null)
			{
				// The old property is removed first, so an update replaces it instead of adding a
				// second copy.
				card.removeProperty(entity);
			}
			if (imHandle != null)
			{
				Log2.debug("org.dmfs.vcardadapter.entity.VCardIMEntity", "create im " + protocol + "   " + serviceType + "  " + imHandle);
				// This local type holds a property name and shadows the field, so the type index
				// is read as this.type below.
				String type = org.dmfs.mimedir.vcard.ImTypeParam.getPropertyName(protocol, serviceType);
				String xService = org.dmfs.mimedir.vcard.ImTypeParam.getServiceType(protocol, serviceType);
				// Both forms can be written: a protocol-specific property when ImTypeParam
				// recognises the name, and an IMPP URI with X-SERVICE-TYPE when a service type
				// exists. Afterwards entity refers to the last one added.
				if (org.dmfs.mimedir.vcard.ImTypeParam.isImProperty(type))
				{
					entity = (TextEntity) VCard.createEntity("", type, imHandle);
					if (this.type != 3)
					{
						entity.setType(this.type);
					}
					card.addProperty(entity);
				}
				if (xService != null)
				{
					entity = (TextEntity) VCard.createEntity("", "IMPP", org.dmfs.mimedir.vcard.ImTypeParam.getUriPrefix(xService) + imHandle);
					if (this.type != 3)
					{
						entity.setType(this.type);
					}
					entity.setParameter("X-SERVICE-TYPE", xService);
					card.addProperty(entity);
				}
			}
		}
		changed = false;
		return true;
	}
	
	@Override
	public boolean matches(SyncEntity entry) throws Exception
	{
		// Needs the same key and the same type index, so a change of type alone makes matches
		// false while matchesIdentifier stays true.
		return matchesIdentifier(entry) && type == ((SyncIM) entry).getType();
	}
	
	@Override
	public boolean matchesIdentifier(SyncEntity entry) throws Exception
	{
		return isCompatible(entry) && getKey().equals(entry.getKey());
	}
}
