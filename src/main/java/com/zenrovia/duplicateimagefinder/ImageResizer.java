/*
 * Decodes images on AsyncTasks at a reduced sample size and puts them into ImageViews, showing a
 * placeholder in the meantime. The view's tag holds the path the view should currently display,
 * which lets a late result for a reused view be dropped. setLoadingImage must run before
 * loadImage, or the placeholder is null and the view is cleared until the image arrives.
 */
package com.zenrovia.duplicateimagefinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads images as bitmaps sampled down to about the given size, decoded off the main thread.
 */
public class ImageResizer {
    private final Context context;
    private final int imageSize;
    private Bitmap loadingBitmap;

    public ImageResizer(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Shows the loading image until the bitmap is ready. A recycled view that was handed another
     * path meanwhile keeps that one.
     */
    public void loadImage(final String path, final ImageView imageView) {
        imageView.setImageBitmap(loadingBitmap);
        // onPostExecute checks this tag, and a later call on the same view overwrites it.
        imageView.setTag(path);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs on a worker thread; a null result from an unreadable file leaves the
                // placeholder in place.
                return decodeSampledBitmap(path, imageSize);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * Halves the sampling while both sides stay at or above size.
     */
    static Bitmap decodeSampledBitmap(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000x3000 image with size 500 steps through 1, 2 and 4, then stops because
        // 4000/8 is 500 but 3000/8 is 375, so it decodes at about 1000x750. When the bounds can't
        // be read, the condition fails at once for a positive size and sampleSize stays 1.
        while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The doubling keeps the value a power of two, which is what BitmapFactory uses for
        // inSampleSize.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
