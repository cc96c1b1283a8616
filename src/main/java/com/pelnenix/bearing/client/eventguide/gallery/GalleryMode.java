package com.pelnenix.bearing.client.eventguide.gallery;

/**
 * How the gallery opens: as a grid of thumbnails or as full-screen photos.
 */
public enum GalleryMode {
    GRID,
    DETAIL;

    /**
     * @return the mode named by the string, ignoring case ("grid", "DETAIL"), or null when the
     *         string is null or names no mode.
     */
    public static GalleryMode fromString(String mode) {
        if (mode != null) {
            for (GalleryMode value : values()) {
                if (value.name().equalsIgnoreCase(mode.trim())) {
                    return value;
                }
            }
        }
        return null;
    }
}
