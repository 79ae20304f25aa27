package org.dmfs.android.contactutils.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements contact photo copying.
 * 
 */
public class ContactPhotoCopier
{

	/**
	 * A content resolver to query with.
	 */
	private ContentResolver resolver;


	public ContactPhotoCopier(Context context)
	{
		resolver = context.getContentResolver();
	}


	/**
	 * Closes a FD and dismisses potential {@link IOException}.
	 * 
	 * @param closeable
	 *            The stream to close.
	 */
	public void closeQuietly(Closeable closeable)
	{
		// Accepts null so finally blocks need not check whether a stream was ever opened.
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException e)
		{
		}
	}


	/**
	 * Copies the contents of a stream to another one.
	 * 
	 * @param in
	 *            The InputStream.
	 * @param out
	 *            THe stream to copy to.
	 * @throws IOException
	 *             If reading or writing fails.
	 */
	public void copyStream(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 1 KB chunks until read() returns -1; neither stream is closed here, the caller
		// owns both.
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1)
		{
			out.write(buf, 0, len);
		}
	}


	/**
	 * Copies the photo of the contact with the ID <code>contactId</code> to the raw contact with the ID <code>rawId</code>.
	 * 
	 * @param contactId
	 *            The ID of the source contact.
	 * @param rawId
	 *            The ID of the target raw contact.
	 * @return <code>true</code> if the photo was successfully copied, <code>false</code> otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean copyContactPhoto(long contactId, long rawId, boolean propagateErrors)
	{
		// Display photo URIs exist only from Ice Cream Sandwich on, so older devices report "not
		// copied" rather than failing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// display photos are not available before Ice Cream Sandwich
			return false;
		}

		Uri targetPhotoURI = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), Contacts.Photo.DISPLAY_PHOTO);
		Uri sourceURI = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

		// check if the raw contact already has a photo
		if (!propagateErrors)
		{

			// With propagateErrors false, an existing target photo is kept: a successful open
			// means one exists, and the method returns false without copying.
			AssetFileDescriptor photofd = null;

			try
			{
				photofd = resolver.openAssetFileDescriptor(targetPhotoURI, "r");
			}
			catch (FileNotFoundException e)
			{
				// No file here means the raw contact has no photo yet, so the copy goes ahead.
				photofd = null;
			}
			finally
			{
				// make sure we close the photo FD
				if (photofd != null)
				{
					// Only the descriptor is closed; photofd stays non-null so the check below
					// still sees that a photo existed.
					closeQuietly(photofd.getParcelFileDescriptor());
				}
			}

			// skip if the raw contact has a photo already
			if (photofd != null)
			{
				return false;
			}
		}

		InputStream photoStream = null;
		OutputStream contactStream = null;
		try
		{
			// get the source contact photo
			photoStream = Contacts.openContactPhotoInputStream(resolver, sourceURI, true);

			// Passing true asks for the high-resolution display photo; null means the source
			// contact has no photo at all.
			if (photoStream == null)
			{
				// there is no photo for the source contact
				return false;
			}

			// open the target contact as a file
			contactStream = resolver.openOutputStream(targetPhotoURI);

			// Copy the photo
			copyStream(photoStream, contactStream);

			return true;
		}
		catch (FileNotFoundException e)
		{
			// The target could not be opened for writing; this counts as not copied, like a
			// missing source photo.
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Both streams are closed on every path, including the early return when contactStream
			// was never opened.
			closeQuietly(photoStream);
			closeQuietly(contactStream);
		}

	}

}
