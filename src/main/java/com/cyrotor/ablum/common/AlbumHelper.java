package com.cyrotor.ablum.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the photos picked in {@link com.cyrotor.ablum.act.LocalAlbum} until the form reads them
 * (FormAdapter.loadImageRecords), with a flag telling whether the selection changed since.
 */
public class AlbumHelper {

    private static AlbumHelper instance;

    private final List<ImageItem> selectedImages = new ArrayList<ImageItem>();
    private boolean changed;

    public static synchronized AlbumHelper getInstance() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public boolean hasChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public List<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    /** One picked photo, by its content uri. */
    public static class ImageItem {
        private final String uri;

        public ImageItem(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }
}
