package org.dmfs.carddav.photosync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.DisplayPhoto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.tools.CertificateCodec;

/**
 * Utility class to load files from the display photo table.
 *
 * <p>
 * Workflow:<br>
 * <ol>
 * <li>Use {@code init(Context)} to initialize the display photo loading utility.</li>
 * <li>Use {@link #getInstance()} to obtain an instance of the loader. You can call this always from any thread.</li>
 * <li>Use the instance on any thread to load the default photot.</li>
 * </ol>
 */
public final class DisplayPhotoLoader
{
    /**
     * Default photo loader instance
     */
    private static volatile DisplayPhotoLoader instance;

    /**
     * The context used by this instance
     */
    private Context context;

    /**
     * The maximum photo dimension.
     */
    private int maxDimension;


    /**
     * Private constructor. This class is a singleton.
     *
     * @param context
     *         Any {@link Context} used to obtain the {@link ContentResolver} necessary to load the default photos.
     */
    private DisplayPhotoLoader(Context context)
    {
        this.context = context;
        this.maxDimension = 256;
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver()
                    .query(DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI, new String[]
                            {
                                DisplayPhoto.DISPLAY_MAX_DIM
                            }, null,
                            null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                this.maxDimension = cursor.getInt(0);
            }
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns the {@link DisplayPhotoLoader} instance.
     * <p>
     * <b>Note:</b> {@link #init(Context)} needs to be called once to initialize this helper.
     *
     * @return the {@link DisplayPhotoLoader} instance.
     */
    public static DisplayPhotoLoader getInstance()
    {
        if (instance == null) {
            throw new IllegalStateException("DisplayPhotoLoader not initialized!");
        }
        return instance;
    }


    /**
     * Initializes the default photo loader, using the application context of the given {@link Context}.
     *
     * @param context
     *         The {@link Context} to be used.
     */
    public static synchronized void init(Context context)
    {
        if (instance == null) {
            instance = new DisplayPhotoLoader(context.getApplicationContext());
        }
    }


    /**
     * Computes the digest of the display photo identified by the given {@code id}.
     *
     * @param algo
     *         The digest algorithm.
     *
     * @param photoId
     *         The display photo id.
     *
     * @return The hex-encoded digest of the photo, or {@code null} if no photo is available for the given {@code photoId}.
     */
    public String computeDigest(String algo, long photoId)
    {
        byte[] photoData = loadPhoto(photoId);
        if (photoData == null) {
            return null;
        }
        return CertificateCodec.toHex("", CertificateCodec.digest(algo, photoData));
    }


    /**
     * Loads the display photo with the given ID.
     *
     * @param photoFileId
     *         The id of the display photo.
     *
     * @return The raw photo data, or {@code null} of the photo doesn't exist.
     */
    public byte[] loadPhoto(long photoFileId)
    {
        ContentResolver cr = context.getContentResolver();
        Uri photoUri = ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI, photoFileId);
        InputStream inputStream;
        try {
            AssetFileDescriptor photoFd = cr.openAssetFileDescriptor(photoUri, "r");
            inputStream = photoFd.createInputStream();
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream(65536);
            byte[] buffer = new byte[65536];
            int len = buffer.length;
            while ((len = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                dataStream.write(buffer, 0, len);
            }
            dataStream.flush();
            dataStream.close();
            inputStream.close();
            return dataStream.toByteArray();
        }
        catch (IOException e) {
            return null;
        }
    }


    public int getMaxDimension()
    {
        return maxDimension;
    }
}
