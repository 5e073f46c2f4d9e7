/*
 * Stand-in for the Google Places SDK's FetchPhotoRequest, written for this project: which photo
 * (PhotoMetadata from a fetched place) and its optional maximum width and height in pixels.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PhotoMetadata;

public final class FetchPhotoRequest {
    private final PhotoMetadata photoMetadata;
    private final Integer maxWidth;
    private final Integer maxHeight;

    private FetchPhotoRequest(Builder b) {
        photoMetadata = b.photoMetadata;
        maxWidth = b.maxWidth;
        maxHeight = b.maxHeight;
    }

    public static Builder builder(PhotoMetadata photoMetadata) {
        return new Builder(photoMetadata);
    }

    public PhotoMetadata getPhotoMetadata() { return photoMetadata; }

    /** null when not set. */
    public Integer getMaxWidth() { return maxWidth; }

    /** null when not set. */
    public Integer getMaxHeight() { return maxHeight; }

    public static final class Builder {
        private final PhotoMetadata photoMetadata;
        private Integer maxWidth;
        private Integer maxHeight;

        private Builder(PhotoMetadata photoMetadata) {
            this.photoMetadata = photoMetadata;
        }

        public Builder setMaxWidth(Integer maxWidth) { this.maxWidth = maxWidth; return this; }

        public Builder setMaxHeight(Integer maxHeight) { this.maxHeight = maxHeight; return this; }

        public FetchPhotoRequest build() { return new FetchPhotoRequest(this); }
    }
}
