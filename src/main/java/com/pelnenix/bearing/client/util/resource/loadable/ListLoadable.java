package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.StringUtility;

import java.io.File;

/**
 * ListLoadable is an extension of ThemedLoadable and adds support to specify whether the image for this loadable
 * is an icon result.
 */
public class ListLoadable extends ThemedLoadable
{
    /**
     * Defaults to true, overriding ThemedLoadable, which always reports false for isIcon().
     */
    boolean isIcon = true;
    boolean useCacheDir = false;

    public ListLoadable(String uri, DBContext.DBContextType dbType)
    {
        // The path comes from a static helper because nothing on the instance can be used before
        // super() returns.
        super(ListLoadable.initAssetPath(uri, dbType));
        setAssetUrl(uri);
        setBundled(false);
    }

    public ListLoadable(String uri)
    {
        this(uri, DBContext.DBContextType.EVENT);
    }

    public ListLoadable(String assetPath, String uri)
    {
        this(assetPath, uri, DBContext.DBContextType.EVENT);
    }

    public ListLoadable(String assetPath, String uri, DBContext.DBContextType dbType)
    {
        this(assetPath, uri, dbType, false);
    }

    /**
     * Create a new {@link com.pelnenix.bearing.client.util.resource.loadable.ListLoadable} that will load data
     * into the Cache directory when {@code loadIntoCache} is set.
     */
    public ListLoadable(String assetPath, String uri, DBContext.DBContextType dbType, boolean loadIntoCache)
    {
        super(assetPath);
        useCacheDir = loadIntoCache;
        // A non-empty assetPath is kept as given, even when loadIntoCache is set; only an empty or
        // null one is derived from the URI.
        if (TextUtils.isEmpty(assetPath))
        {
            if (!useCacheDir)
            {
                setAssetPath(initAssetPath(uri, dbType));
            } else
            {
                // The cache path is only the sanitized URI; getAssetPath() prefixes it with the
                // cache directory.
                setAssetPath(initCachePath(uri));
                // Runs each time a cache-backed loadable is built with an empty assetPath.
                ensureMaxCacheSize();
            }
        }

        setAssetUrl(uri);
        setBundled(false);
    }

    /**
     * Checks the total size of the cache directory once; when it is above 100000 bytes,
     * FilesystemUtil.deleteOldest runs once.
     */
    private void ensureMaxCacheSize()
    {
        // hardcoded to 100k, which is really small.
        final long MAX_SIZE_BYTES = 100000;
        File cacheDir = ApplicationDelegate.getContext().getCacheDir();
        if (cacheDir != null)
        {
            long currentSize = FilesystemUtil.getFolderSize(cacheDir);

            if (currentSize > MAX_SIZE_BYTES)
            {
                FilesystemUtil.deleteOldest(cacheDir);
            }
        }
    }

    public void setIcon(boolean isIcon)
    {
        this.isIcon = isIcon;
    }

    @Override
    public boolean isIcon()
    {
        return isIcon;
    }

    @Override
    public String getAssetPath()
    {
        String assetPath;
        if (!useCacheDir)
        {
            assetPath = super.getAssetPath();
        } else
        {
            // Skips the bundled/full-local-path rules of the superclass; for example, a relative
            // path "a_b.png" resolves to "<cacheDir>/a_b.png".
            assetPath = ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/" + _relPath;
        }
        return assetPath;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean isEqual;
        if (o instanceof ListLoadable)
        {
            ListLoadable l = (ListLoadable) o;

            // Compares only the resolved path and the URL; the tint fields checked by
            // ThemedLoadable play no part here.
            isEqual = (l.getAssetPath().equals(getAssetPath()) && l.getAssetUrl().equals(getAssetUrl()));
        } else
        {
            isEqual = super.equals(o);
        }
        return isEqual;
    }

    /**
     * This method is meant to help programmers initialize the path provider.  The path is a resource that will be
     * pulled from the local "cache" of icons. For events this icon will be stored at:
     *
     * events/<eventoid>/thumbnails/<sanitized url>
     *
     * @param uri
     *     - URL from a textured object
     * @return - a resolved location format
     */
    static String initAssetPath(String uri, DBContext.DBContextType dbType)
    {
        String path;
        // Only APP uses the app-wide thumbnails folder; every other type, null included, goes to
        // the selected event's folder.
        if (dbType == DBContext.DBContextType.APP)
        {
            path = initAppPath(uri);
        } else
        {
            path = initEventPath(uri);
        }

        return path;
    }

    static String initCachePath(final String uri)
    {
        return FilesystemUtil.sanitizeWebPath(uri);
    }

    /**
     * Returns null for a null or empty URI. The event is read when this runs, so the path stays
     * tied to the event selected at construction.
     */
    static String initEventPath(final String uri)
    {
        if (!StringUtility.isNullOrEmpty(uri))
        {
            String eventOid = Event.getSelectedEventOid();
            String location = "events/%s/thumbnails/";
            // For example, oid "e1" gives "events/e1/thumbnails/" before the sanitized URI is
            // appended.
            String locationFormatted = String.format(location, eventOid);
            String cleanedName = locationFormatted + FilesystemUtil.sanitizeWebPath(uri);
            return cleanedName;
        } else
        {
            return null;
        }
    }

    static String initAppPath(final String uri)
    {
        if (!StringUtility.isNullOrEmpty(uri))
        {
            final String INITIAL_DIR = "thumbnails/";

            String cleanedName = FilesystemUtil.sanitizeWebPath(uri);
            String location = INITIAL_DIR + "" + cleanedName;
            return location;
        } else
        {
            return null;
        }
    }
}
