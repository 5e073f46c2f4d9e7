/*
 * Stand-in for the Android Image Cropper library's CropImageActivity, written for this project
 * because the library is not served here. It shows no UI: in onCreate it loads the source image
 * (ContentResolver + BitmapFactory), cuts the largest centred area of the fixed aspect ratio
 * (the whole image when the ratio is not fixed), scales that to fit inside the requested size
 * keeping its shape (e.g. 308:200 into 256x256 gives 256x166), writes it as a JPEG into the
 * app's cache directory and finishes with RESULT_OK and the file's Uri, or with
 * CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error (see CropImage.getActivityResult).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            result.putExtra(CropImage.EXTRA_RESULT_URI, crop(getIntent()));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        } catch (OutOfMemoryError e) {
            result.putExtra(CropImage.EXTRA_ERROR, new Exception("Out of memory while cropping the image", e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Intent in) throws IOException {
        Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null)
            throw new IllegalArgumentException("No image to crop");
        int aspectX = in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        boolean fixed = in.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false) && aspectX > 0 && aspectY > 0;
        int reqW = in.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0);
        int reqH = in.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0);

        // Size first, to decode a big photo at a reduced size when the result is smaller anyway.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Cannot decode the image " + source);
        int[] fullCrop = cropSize(bounds.outWidth, bounds.outHeight, fixed, aspectX, aspectY);
        double fullScale = fitScale(fullCrop[0], fullCrop[1], reqW, reqH);
        int sample = 1;
        while (fullScale * sample * 2 <= 1.0)
            sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap image = decode(source, opts);
        if (image == null)
            throw new IOException("Cannot decode the image " + source);

        int w = image.getWidth();
        int h = image.getHeight();
        int[] crop = cropSize(w, h, fixed, aspectX, aspectY);
        Bitmap cut = Bitmap.createBitmap(image, (w - crop[0]) / 2, (h - crop[1]) / 2, crop[0], crop[1]);

        double scale = fitScale(crop[0], crop[1], reqW, reqH);
        if (scale != 1.0) {
            int tw = Math.max(1, (int) Math.round(crop[0] * scale));
            int th = Math.max(1, (int) Math.round(crop[1] * scale));
            cut = Bitmap.createScaledBitmap(cut, tw, th, true);
        }

        File out = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream os = new FileOutputStream(out)) {
            if (!cut.compress(Bitmap.CompressFormat.JPEG, 90, os))
                throw new IOException("Cannot write the cropped image to " + out);
        }
        return Uri.fromFile(out);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options opts) throws IOException {
        try (InputStream is = getContentResolver().openInputStream(source)) {
            if (is == null)
                throw new IOException("Cannot open the image " + source);
            return BitmapFactory.decodeStream(is, null, opts);
        }
    }

    /** The largest width x height of the aspect ratio inside w x h (all of it when not fixed). */
    private static int[] cropSize(int w, int h, boolean fixed, int aspectX, int aspectY) {
        if (!fixed)
            return new int[] { w, h };
        if ((long) w * aspectY > (long) h * aspectX) // wider than the ratio: full height
            return new int[] { Math.max(1, Math.min(w, (int) Math.round(h * (double) aspectX / aspectY))), h };
        return new int[] { w, Math.max(1, Math.min(h, (int) Math.round(w * (double) aspectY / aspectX))) };
    }

    /** The factor that makes w x h fit inside reqW x reqH (0 = no limit on that side); 1 when none. */
    private static double fitScale(int w, int h, int reqW, int reqH) {
        double scale = Double.POSITIVE_INFINITY;
        if (reqW > 0)
            scale = Math.min(scale, reqW / (double) w);
        if (reqH > 0)
            scale = Math.min(scale, reqH / (double) h);
        return Double.isInfinite(scale) ? 1.0 : scale;
    }
}
