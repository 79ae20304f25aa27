package org.dmfs.carddav.photosync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

import org.dmfs.log.Log2;

/**
 * A class to crop, scale and encode a photo as JPEG.
 */
public final class PhotoCropper
{
    private final static String LOG_TAG = PhotoCropper.class.getCanonicalName();

    /** Source data */
    private final byte[] data;

    /** Decoded bitmap from source data */
    private final Bitmap bitmap;

    /** Width of the original bitmap */
    public final int width;

    /** Crop box left/top coordinates and dimensions, clipped to the original bitmap bounds */
    private int cropX = 0, cropY = 0, cropWidth, cropHeight;

    /** Scaling factor of the encoded image */
    private float scale = 1;

    /** Height of the original bitmap */
    public final int height;


    /**
     * Create a new cropper from the given image data.
     *
     * @param data
     *        The binary image data
     */
    public PhotoCropper(byte[] data)
    {
        this.data = data;

        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("Could not decode image data.");
        }

        this.width = this.cropWidth = bitmap.getWidth();
        this.height = this.cropHeight = bitmap.getHeight();
    }


    /**
     * Makes the crop box a square, using the center of the supplied crop box as center, while limiting the maximum dimension of the crop box to the size of
     * the {@link #bitmap}.
     */
    public void cropToSquare()
    {
        if (cropWidth != cropHeight) {
            // We'll take the smallest dimension as maximum.
            int max = Math.min(cropWidth, cropHeight);
            cropX += (cropWidth - max) >> 1;
            cropY += (cropHeight - max) >> 1;
            cropWidth = max;
            cropHeight = max;
        }
    }


    /**
     * Scales the crop box to the given maximum dimensions.
     *
     * @param maxWidth
     *        The maximum crop box width.
     * @param maxHeight
     *        The maximum crop box height.
     */
    public void scaleToFit(int maxWidth, int maxHeight)
    {
        if (cropWidth > maxWidth || cropHeight > maxHeight) {
            scale = Math.min((float) maxWidth / cropWidth, (float) maxHeight / cropHeight);
        }
    }


    /**
     * Sets the crop box. Values are clipped off at the bitmap's bounds
     *
     * @param x
     *        Crop box left coordinate.
     * @param y
     *        Crop box top coordinate.
     * @param width
     *        Crop box width.
     * @param height
     *        Crop box height.
     */
    public void setCropRect(int x, int y, int width, int height)
    {
        this.cropX = Math.max(0, Math.min(x, this.width - 1));
        this.cropY = Math.max(0, Math.min(y, this.height - 1));
        this.cropWidth = Math.max(1, Math.min(x + width, this.width) - this.cropX);
        this.cropHeight = Math.max(1, Math.min(y + height, this.height) - this.cropY);
    }


    /**
     * Encodes the image to a JPEG, using the current crop box and scaling factor. The original image is returned, if neither scaling nor cropping is
     * required.
     *
     * @param quality
     *        The JPEG quality (1-100)
     * @return The encoded JPEG data.
     */
    public byte[] encodeJpeg(int quality)
    {
        if (scale < 1) {
            Matrix m = new Matrix();
            m.setScale(scale, scale);

            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, m, true);
            Log2.info(LOG_TAG, "cropped & scaled photo from " + width + "x" + height + " down to " + scaledBitmap.getWidth() + "x" + scaledBitmap
                            .getHeight());

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, buf);
            return buf.toByteArray();
        }
        else if (cropWidth < width || cropHeight < height) {
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
            Log2.info(LOG_TAG, "cropped photo from " + width + "x" + height + " to " + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight());

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, buf);
            return buf.toByteArray();
        }
        else {
            return data;
        }
    }


    /**
     * @return The width of the scaled image.
     */
    public int getScaledWidth()
    {
        return (int) (cropWidth * scale);
    }
}
