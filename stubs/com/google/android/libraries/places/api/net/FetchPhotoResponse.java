/*
 * Stand-in for the Google Places SDK's FetchPhotoResponse, written for this project: the photo
 * bitmap (a solid bitmap of the place's photo colour).
 */
package com.google.android.libraries.places.api.net;

import android.graphics.Bitmap;

public final class FetchPhotoResponse {
    private final Bitmap bitmap;

    private FetchPhotoResponse(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FetchPhotoResponse newInstance(Bitmap bitmap) {
        return new FetchPhotoResponse(bitmap);
    }

    public Bitmap getBitmap() { return bitmap; }
}
