package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds each JSONObject item of a Model<JSONArray> to a row built from one layout resource,
 * copying the value at each fromKeys entry into the TextView whose id sits at the same index of
 * toResources. getView reuses a ViewHolder kept in the row's tag or inflates and binds a new one.
 * loadView then fills the text views, an optional thumbnail through the ImageBinder and bitmap
 * handler, and an optional bookmark button through the BookmarkHelper. The helper and handler are
 * read when a holder is bound or loaded, so they take effect for rows bound after they are set.
 */
public class JSONListAdapter extends ADataSourceAdapter
{
    private ILoadableHandler handler;
    protected int layoutResource;
    protected String[] fromKeys;
    protected int[] toResources;
    protected LayoutInflater inflater;
    private BookmarkHelper bookmarkHelper;
    /**
     * Null unless the six-argument constructor is used; while null, isLoadable is false and no
     * image view is bound.
     */
    ImageBinder imageBinder;

    public static class ViewHolder
    {
        public TextView[] textViews;
        public LoadableImageView imageView;
        public ImageButton bookmark;
    }

    public JSONListAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] fromKeys, int[] toResources, ImageBinder imageBinder) throws RuntimeException
    {
        this(context, model, layoutResource, fromKeys, toResources);
        // The binder is assigned after the chained constructor has already called setModel, so it
        // is still null during that first data-set change.
        this.imageBinder = imageBinder;
    }

    public JSONListAdapter(Context context, Model<JSONArray> model, int layoutResource, String[] fromKeys, int[] toResources) throws RuntimeException
    {
        setModel(model);
        this.layoutResource = layoutResource;
        this.fromKeys = fromKeys;
        this.toResources = toResources;
        // A null context leaves the inflater null, so a context is needed before getView can
        // inflate a new row.
        if (context != null)
            inflater = LayoutInflater.from(context);
    }

    public void setBookmarkHelper(BookmarkHelper helper)
    {
        bookmarkHelper = helper;
    }

    public boolean bookmarksEnabled()
    {
        return (bookmarkHelper != null);
    }

    private BookmarkHelper getBookmarkHelper()
    {
        return bookmarkHelper;
    }

    protected LayoutInflater getInflater()
    {
        return inflater;
    }

    public void setBitmapHandler(ILoadableHandler handler)
    {
        this.handler = handler;
    }

    public ILoadableHandler getBitmapHandler()
    {
        return handler;
    }

    protected ILoadable getLoadable(JSONObject item)
    {
        // isLoadable runs first and also guarantees imageBinder is non-null before it is used.
        return !isLoadable(item) ? null : imageBinder.getLoadable(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        // A recycled row without a tag carries no holder, so a new row is inflated in its place.
        if (convertView != null && convertView.getTag() != null)
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null)
        {
            convertView = getInflater().inflate(layoutResource, parent, false);
            holder = bindViewHolder(convertView);

            if (convertView != null)
                convertView.setTag(holder);
        }

        Object obj = getItem(position);
        // Anything that is not a JSONObject, including the null getItem returns when there is no
        // model, leaves the row's views as they are.
        if (obj instanceof JSONObject)
        {
            JSONObject item = (JSONObject) obj;
            loadView(holder, item, position);
        }

        if (convertView != null)
        {
            // The content description is the row position as text, for example "3" for the fourth
            // row.
            convertView.setContentDescription(String.valueOf(position));
        }

        return convertView;
    }

    protected ViewHolder bindViewHolder(View convertView, ViewHolder holder)
    {
        // A bound resource of -1 leaves the holder's imageView null, so loadView skips the
        // thumbnail.
        if (imageBinder != null && imageBinder.getBoundResource() != -1)
        {
            holder.imageView = (LoadableImageView) convertView.findViewById(imageBinder.getBoundResource());
            if (holder.imageView != null)
                holder.imageView.setBitmapHandler(this.getBitmapHandler());
        }

        if (bookmarksEnabled())
        {
            holder.bookmark = (ImageButton) convertView.findViewById(getBookmarkHelper().getButtonResource());
            getBookmarkHelper().initButton(holder.bookmark);
        }

        // toResources is indexed with the same i, so it needs at least as many ids as fromKeys has
        // keys.
        holder.textViews = new TextView[fromKeys.length];
        for (int i = 0; i < fromKeys.length; i++)
        {
            holder.textViews[i] = (TextView) convertView.findViewById(toResources[i]);
        }

        return holder;
    }

    protected ViewHolder bindViewHolder(View convertView)
    {
        return bindViewHolder(convertView, new ViewHolder());
    }

    boolean isLoadable(JSONObject item)
    {
        return item != null && imageBinder != null && imageBinder.hasLoadableKeys() && item.length() > 0;
    }

    public void loadView(ViewHolder holder, JSONObject item, int position)
    {
        if (holder == null || item == null)
            return;

        if (holder.imageView != null)
            loadThumbnail(holder.imageView, item);

        if (bookmarksEnabled())
        {
            // The helper decides visibility; a hidden button uses GONE so it takes no space in the
            // row.
            boolean visible = getBookmarkHelper().loadBookmark(holder.bookmark, item, position, this);
            if (visible)
                holder.bookmark.setVisibility(View.VISIBLE);
            else
                holder.bookmark.setVisibility(View.GONE);
        }

        for (int i = 0; i < fromKeys.length; i++)
        {
            String key = fromKeys[i];
            String viewResource = null;
            // isNull is true both for a missing key and for JSON null, so either leaves
            // viewResource null and the text view hidden; other values pass through optString, so
            // a number 5 shows as "5".
            if (!item.isNull(key))
                viewResource = item.optString(key);
            setupHolder(holder.textViews[i], viewResource);
        }
    }

    protected void setupHolder(TextView textView, String s)
    {
        if (!TextUtils.isEmpty(s))
        {
            textView.setVisibility(View.VISIBLE);
            textView.setText(s);
        } else
        {
            textView.setVisibility(View.GONE);
        }
    }

    protected void loadThumbnail(LoadableImageView imageView, JSONObject item)
    {
        ILoadable loadable = getLoadable(item);
        imageView.setLoadable(loadable);

        if (loadable != null)
        {
            imageView.setVisibility(View.VISIBLE);
        } else
        {
            // INVISIBLE, unlike the GONE used for empty text, keeps the image's space in the
            // layout.
            imageView.setVisibility(View.INVISIBLE);
        }
    }
}
