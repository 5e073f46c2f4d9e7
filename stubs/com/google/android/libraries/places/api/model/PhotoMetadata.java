/*
 * Stand-in for the Google Places SDK's PhotoMetadata, written for this project: describes a
 * place's photo from the project's place data file. The "photo" is a plain colour of a natural
 * size; fetchPhoto draws it as a solid bitmap scaled within the requested maximum size.
 */
package com.google.android.libraries.places.api.model;

public final class PhotoMetadata {
    private final int color;
    private final int width;
    private final int height;
    private final String attributions;

    private PhotoMetadata(int color, int width, int height, String attributions) {
        this.color = color;
        this.width = width;
        this.height = height;
        this.attributions = attributions;
    }

    public static PhotoMetadata newInstance(int color, int width, int height, String attributions) {
        return new PhotoMetadata(color, width, height, attributions);
    }

    /** The photo's colour as an ARGB int. */
    public int getColor() { return color; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getAttributions() { return attributions; }
}
