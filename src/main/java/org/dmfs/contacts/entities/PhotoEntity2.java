/*
 * Syncs a contact photo data row and uses an MD5 digest to track whether the image changed. The
 * cursor constructor reads the blob, an optional display-photo file id, the stored digests and a
 * clip rectangle. It compares the current image digest with the one recorded at the last write,
 * and alters the digest when the photo was changed locally. copyFrom takes a remote image, records
 * its digest, then crops, scales and re-encodes it, falling back to a built-in JPEG. apply writes
 * the photo with digest, flags and clip rect into the SYNC columns. Because getKey embeds the
 * digest, a new image counts as a different entity, and matches compares only the clip rect.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Base64;

import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoCropper;
import org.dmfs.contacts.RawContactEditor;
import org.dmfs.log.Log2;
import org.dmfs.sync.Cancellation;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoto;
import org.dmfs.tools.CertificateCodec;

import java.io.IOException;

public class PhotoEntity2 extends org.dmfs.contacts.entities.SyncEntity implements SyncPhoto
{
	private static final String TAG = "org.dmfs.contacts.entity.ContactPhoto";
	private static final String default_photo = "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAUDBAQEAwUEBAQFBQUGBwwIBwcHBw8LCwkMEQ8SEhEPERETFhwXExQaFRERGCEYGh0dHx8fExciJCIeJBweHx7/2wBDAQUFBQcGBw4ICA4eFBEUHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh4eHh7/wAARCABRAFEDASIAAhEBAxEB/8QAGwABAAMAAwEAAAAAAAAAAAAAAAQFBgIDBwH/xAA7EAABAwMBBAUJBQkAAAAAAAABAAIDBAUREhMhMVEGMkFhkRQVYnGBobHR4SJCksHwFiMzNDVSVHN0/8QAFAEBAAAAAAAAAAAAAAAAAAAAAP/EABQRAQAAAAAAAAAAAAAAAAAAAAD/2gAMAwEAAhEDEQA/APRUREBF2Us8lNUMnixrYcjIyFY1tNDW07rhQN0kb54RxYeY7kFUis7XZaqtAkP7mE/fcN59QWhpLFb4ANUW2dzk3+7ggxakW2HyivghxkOeAfV2+5bxkEDBhkMbR3NAXLZx6g7Q3UOBxvCDC3ubyi61EgORr0j1Dd+ShrZ1thoagEsaYHn7zOHgs1dLXU0DsyN1Rk7pG8D8kEFERAREQFo+ilukDhXyOcxpBDGjdqHM9yqLPRmtuEcB6nWefRHFbtrQxga0ANAwAEH1FRWa81NbcnU8sDWswSMA5bjmr1AXTWyugpJZms1uYwuDea7kQVHR251Fw2wnjaNGCHNBA39itZY2SxujkaHMcMEHgUYxjBhjWtHHAGFyQVP7PW3+yT8aK2RB5uiIg0vQuEaKioPEkMHxP5LRqk6HY81yY47Y58ArtBxaxjXFzWNDncSBvK5KJU3Khp87WqjBHYDk+AUTzw+bdQ2+on9IjS3xQWy+EgDJIAHaVVaL5UdaWno2nsaNbvkvossMhDqypqKo8nvw3wCDvqbtb4NzqljncmfaPuXR5zq591FbJnjsfKdA+qnU1HS0/wDAp42HmG7/ABXegqdrf/8AGo/xH5orZEHnDGue4MY0ucTgADeVY+Y7nstp5P36dQz4KX0NijfWyyuALo2DT3Z7f1zWrQZHo8bjtJqKmkjgcPtP2jcuHZuCuPM5m311fUVHog6W+CXBraa90VWBgSkwyHnnh+u5WyCJTW6hp8bKmjBHaRk+JUtEQEREBERAREQYzotPsbuxpO6VpYfiPgtmvOqeUw1EczeLHBw9hXobHB7GvactcMgoIHSOIyWqR7OvERI3ux9MqbTyianjmbwe0OHtC5SsbJE+N3Vc0tPqKrujb3G3bB/XgkdG72H6oLNERAREQEREBERB5ut/a/6bS/6WfAIiCSqqyfzly/6CiILVERAREQEREBERB//Z";
	/**
	 * Image bytes from the PHOTO column or, after copyFrom, the cropped and re-encoded JPEG.
	 */
	private byte[] photo;
	/**
	 * Stored in SYNC2 and appended to the key; set to "xxx"+digest+"xxx" when a local change is
	 * detected.
	 */
	private String digest;
	/**
	 * -1 means no display-photo file id was read, which makes getPhoto and the digest fall back to
	 * the blob.
	 */
	private long photoFileId = -1L;
	/**
	 * Colon-separated "x:y:width:height" from SYNC4, parsed by applyClipRect.
	 */
	private String clipRect;


	public PhotoEntity2(Cursor cursor) throws IOException
	{
		if (!Photo.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Photo.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		this.contactId = cursor.getLong(cursor.getColumnIndex(Photo._ID));
		photo = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			try
			{
				photoFileId = cursor.getLong(cursor.getColumnIndex(Photo.PHOTO_FILE_ID));
				Log2.debug(TAG, "load file id " + photoFileId);
			}
			catch (Exception e)
			{
			}
		}

		digest = cursor.getString(cursor.getColumnIndex(Photo.SYNC2));
		String origDigest = cursor.getString(cursor.getColumnIndex(Photo.SYNC1));
		// data_sync3: 1 for images from a URL or on ICS and later

		int manual = cursor.getInt(cursor.getColumnIndex(Photo.SYNC3));

		clipRect = cursor.getString(cursor.getColumnIndex(Photo.SYNC4));

		String currentDigest = null;
		// On ICS and later, the full display photo file is hashed when a file id exists; if that
		// yields null, the blob is hashed below.
		if (photoFileId != -1L)
		{
			currentDigest = DisplayPhotoLoader.getInstance().computeDigest("MD5", photoFileId);
			Log2.debug(TAG, "load digest from image: " + currentDigest);
		}

		if (currentDigest == null)
		{
			currentDigest = CertificateCodec.toHex("", CertificateCodec.digest("MD5", photo));
			Log2.debug(TAG, "load digest from db: " + currentDigest);
		}

		// A row without a stored digest adopts the current one. Otherwise, when the image no
		// longer matches the SYNC1 digest and SYNC3 is 0, the digest is wrapped so the key differs
		// from the remote one. For example "abc" becomes "xxxabcxxx". Rows written by apply on ICS
		// and later carry SYNC3 = 1, so the check is skipped for them.
		if (TextUtils.isEmpty(digest))
		{
			digest = currentDigest;
		}
		else if (!TextUtils.equals(currentDigest, origDigest) && manual == 0)
		{
			digest = "xxx" + digest + "xxx";
			Log2.info(TAG, "image has been modified");
		}
		Log2.debug(TAG, "Create Photo from db ");
	}


	public PhotoEntity2(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	public static void applyClipRect(PhotoCropper cropper, String clipRect)
	{
		if (clipRect == null)
		{
			return;
		}
		try
		{
			// TODO check if clipRect works correctly on IOS clients (invert y axis?)
			String[] rect = clipRect.split(":");
			int x = Integer.parseInt(rect[0]);
			int width = Integer.parseInt(rect[2]);
			int height = Integer.parseInt(rect[3]);
			// The stored y is converted by subtracting it and the height from the image height.
			// For example, a 400 px high image with "10:20:100:100" gives y = 400 - 20 - 100 =
			// 280.
			int y = cropper.height - Integer.parseInt(rect[1]) - height;

			Log2.debug(TAG, clipRect + " " + Integer.toString(cropper.height) + "    " + Integer.toString(cropper.width));
			cropper.setCropRect(x, y, width, height);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public boolean apply(RawContactEditor editor, Cancellation cancellation) throws IOException
	{
		// Photo changes are not gated by a SyncSettings flag, unlike the name and relation
		// entities.
		if (!dirty && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			// The whole photo row is deleted rather than cleared, since no other field shares it.
			editor.deleteData(contactId);
			deleted = false;
		}
		else
		{
			ContentProviderOperation.Builder builder;
			if (contactId == -1L)
			{
				builder = editor.newDataBuilder();
			}
			else if (contactId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = editor.newUpdateBuilder(this.contactId);
			}
			builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			builder.withValue(Photo.PHOTO, photo);

			builder.withValue(Photo.SYNC2, digest);
			// no precomputed digest is stored on ICS and later
			builder.withValue(Photo.SYNC1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "" : CertificateCodec.toHex("",
				CertificateCodec.digest("MD5", photo)));
			// SYNC3 is 1 when the digest starts with "http" or on ICS and later. That value later
			// keeps the constructor from marking the image as modified.
			builder.withValue(Photo.SYNC3, digest.startsWith("http") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 1 : 0);
			builder.withValue(Photo.SYNC4, clipRect);

			Log2.debug(TAG, "storing clip rect " + clipRect);
			editor.applyBuilder(builder);
		}
		dirty = false;
		return true;
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncPhoto.class.isInstance(entity);
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		int maxSize = DisplayPhotoLoader.getInstance().getMaxDimension();

		photo = ((SyncPhoto) entity).getPhoto();
		clipRect = ((SyncPhoto) entity).getClipRect();

		if (photo != null)
		{
			// The digest is taken from the bytes as received, before cropping and re-encoding, so
			// local processing does not change the key.
			digest = CertificateCodec.toHex("", CertificateCodec.digest("MD5", photo));
			try
			{
				PhotoCropper cropper = new PhotoCropper(photo);
				applyClipRect(cropper, clipRect);
				cropper.cropToSquare();
				cropper.scaleToFit(maxSize, maxSize);
				// Quality is 97 for a maximum dimension of 256 or less on ICS and later, 92 above
				// that, and 95 on older releases.
				photo = cropper.encodeJpeg(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? (maxSize <= 256 ? 97 : 92) : 95);
				if (photo != null)
				{
					Log2.debug(TAG, "image length: " + Integer.toString(photo.length));
				}
			}
			catch (IllegalArgumentException e)
			{
				photo = Base64.decode(default_photo, 0);
				Log2.debug(TAG, "count not decode photo, using default");
			}
		}
		else
		{
			// Without image bytes the remote digest is kept as is and the built-in default image
			// is stored instead.
			digest = ((SyncPhoto) entity).getDigest();
			photo = Base64.decode(default_photo, 0);
		}
		dirty = true;
	}


	@Override
	public byte[] getPhoto()
	{
		byte[] image = null;
		if (photoFileId != -1L)
		{
			// Prefers the full-size display photo when a file id was loaded, and falls back to the
			// stored blob if loading returns null.
			image = DisplayPhotoLoader.getInstance().loadPhoto(photoFileId);
			if (image != null)
			{
				Log2.debug(TAG, "returning image for " + photoFileId);
				return image;
			}
			else
			{
				Log2.error(TAG, "no photo returned for " + photoFileId);
			}
		}
		return photo;
	}


	@Override
	public String getDigest()
	{
		return digest;
	}


	@Override
	public boolean matches(SyncEntity entity) throws Exception
	{

		// Image identity is already checked through the digest in the key, so only the clip rect
		// is compared here.
		return matchesIdentifier(entity) && TextUtils.equals(clipRect, ((SyncPhoto) entity).getClipRect());
	}


	/**
	 * For example, digest "abc" yields "org.dmfs.sync.entities.contacts.SyncPhoto:abc"; a null
	 * digest yields the suffix "null".
	 */
	@Override
	public String getKey()
	{
		// the digest is part of the type
		return "org.dmfs.sync.entities.contacts.SyncPhoto:" + digest;
	}


	@Override
	public boolean matchesIdentifier(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getKey().equals(entity.getKey());
	}


	@Override
	public String getClipRect()
	{
		return clipRect;
	}

}
