/*
 * Mirrors the PHOTO property of a vCard as a sync photo entity that holds either inline image
 * bytes or, when there are none, an image URI. A comparison key is the MD5 hex digest of the
 * bytes, or else the URI itself, and matches also needs equal clip rectangles. Values come from a
 * parsed card property or through copyFrom, and applyToCard replaces the PHOTO property when
 * changed is set or removes it when deleted is set.
 */
package org.dmfs.contacts.entities2;

import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.log.Log2;
import org.dmfs.mimedir.PropertyWrapper;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.exceptions.EntityNotFoundException;
import org.dmfs.mimedir.exceptions.ParameterException;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.values.ValueException;
import org.dmfs.tools.CertificateCodec;

/**
 * Photo entity for entity2 syncing.
 * 
 */
public class ContactPhoto extends VCardEntity implements SyncPhoto
{
	/**
	 * photo data if any, may be null
	 */
	private byte[] photoData;

	/**
	 * URL if no data is set
	 */
	private String photoUrl;

	/**
	 * Some kind of KEY, which allows for quick comparing
	 */
	private String photoKey;

	/**
	 * Crop area as four numbers joined by colons, such as "0:10:200:200", or null when none was
	 * given or the parameter's format did not match.
	 */
	private String clipRect;

	/**
	 * PHOTO property this entity was read from or last wrote, removed by applyToCard before a
	 * replacement is added.
	 */
	private PhotoEntity photoEntity = null;


	/**
	 * Pattern to extract clipping rectangle
	 */
	private final static Pattern RECTANGLE_PATTERN = Pattern.compile("ABClipRect_1\\&(\\d+)\\&(\\d+)\\&(\\d+)\\&(\\d+)\\&.*");


	/**
	 * Create a new PHOTO entity from an existing vCard
	 *
	 * @param e
	 *            PhotoEntity
	 * @throws IOException
	 * @throws ValueException
	 * @throws PropertyException
	 */
	public ContactPhoto(PropertyWrapper e) throws IOException, PropertyException, ValueException
	{
		super();
		// Any other property name throws IOException; the cast below assumes a PhotoEntity.
		if ("PHOTO".equals(e.getName()))
		{
			PhotoEntity pe = (PhotoEntity) e;
			this.photoData = pe.getImageData();
			this.photoUrl = pe.getImageUri();

			/**
			 * Clipping rectangle, if any
			 */
			final String rawClip = pe.getParameter("X-ABCROP-RECTANGLE");
			// Reset first so that a missing or malformed parameter leaves no crop area.
			clipRect = null;
			if (rawClip != null)
			{
				final Matcher m = RECTANGLE_PATTERN.matcher(rawClip);
				if (m.matches())
				{
					// Example: "ABClipRect_1&0&10&200&200&x" becomes "0:10:200:200"; anything
					// after the fourth number's trailing ampersand is ignored.
					clipRect = m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
					Log2.log("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "clipping:" + clipRect);
				}
			}

			/**
			 * Now generate some kind of id
			 */
			if (this.photoData != null)
			{
				/**
				 * generate md5 key from thumbnail data
				 */
				this.photoKey = CertificateCodec.toHex("", CertificateCodec.digest("MD5", photoData));
			}
			else
			{
				// Without inline data the URI becomes the key, and it is null when the property
				// carries neither.
				this.photoKey = this.photoUrl;
				Log2.log("org.dmfs.vcardadapter.entity.VCardPHOTOEntity", "image source " + this.photoKey);
			}
			this.photoEntity = pe;

		}
		else
		{
			throw new IOException("can not load contact photo");
		}
	}


	/**
	 * Create a new PHOTO entity from sync entity
	 *
	 * @param e
	 *            SyncPhoto
	 * @throws Exception
	 */
	public ContactPhoto(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	public boolean applyToCard(VCard vCard) throws EntityNotFoundException, ParameterException
	{
		if (changed || deleted)
		{
			if (deleted)
			{
				// Deletion wins over a pending change; the property is removed, both flags are
				// cleared and true reports the modification.
				vCard.removeProperty(this.photoEntity);
				deleted = false;
				changed = false;
				this.photoEntity = null;
				return true;
			}

			if (changed)
			{
				if (this.photoEntity != null)
				{
					vCard.removeProperty(this.photoEntity);
				}

				// Bytes are preferred over the URI when both are present, matching how the key is
				// chosen.
				this.photoEntity = (PhotoEntity) VCard.createEntity("", "PHOTO", this.photoData != null ? this.photoData : this.photoUrl);
				vCard.addProperty(this.photoEntity);
			}
			changed = false;
			return true;
		}
		return false;
	}


	@Override
	protected boolean isCompatible(SyncEntity e)
	{
		return SyncPhoto.class.isInstance(e);
	}


	@Override
	public void copyFrom(SyncEntity e)
	{
		SyncPhoto sp = (SyncPhoto) e;
		this.photoData = sp.getPhoto();
		this.photoUrl = sp.getDigest();
		this.clipRect = sp.getClipRect();
		// The key is derived the same way as in the card constructor, so identical image bytes
		// from either source give equal keys; getDigest's value is stored as the URI.
		this.photoKey = ((photoData != null) ? CertificateCodec.toHex("", CertificateCodec.digest("MD5", photoData)) : this.photoUrl);
		changed = true;

	}


	@Override
	public byte[] getPhoto()
	{
		return this.photoData;
	}


	@Override
	public String getDigest()
	{
		return this.photoUrl;
	}


	@Override
	public boolean matches(SyncEntity se) throws Exception
	{
		// Same key, meaning same image bytes or URI, is not enough: the crop areas must also be
		// equal, with two nulls counting as equal.
		return this.matchesIdentifier(se) && TextUtils.equals(this.clipRect, ((SyncPhoto) se).getClipRect());
	}


	@Override
	public String getKey()
	{
		// Key embeds the MD5 hex or URI, so two photos with identical bytes share a key.
		return "org.dmfs.sync.entities.contacts.SyncPhoto:" + this.photoKey;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity se) throws Exception
	{
		return isCompatible(se) && this.getKey().equals(se.getKey());
	}


	@Override
	public String getClipRect()
	{
		return this.clipRect;
	}

}
