/*
 * Feeds a list view with ResourceEntity rows, each showing a name, a favour count, an upload time
 * passed through StringUtils, and a picture fetched through the shared Volley ImageLoader. The
 * data only grows: setResourcesList appends each batch to the held list and refreshes, and
 * getLastID reads the id of the final row. getView recycles rows through a ViewHolder stored as
 * the row's tag, so the findViewById lookups run once per inflated row.
 */
package com.talbetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talbetec.R;
import com.talbetec.modle.ResourceEntity;
import com.talbetec.tool.StringUtils;
import com.talbetec.util.image.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class ResourseAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflate;
    /**
     * Created empty in the constructor and never replaced; getResourcesList hands out this same
     * list, so changes made through it reach the adapter but do not trigger a refresh.
     */
    private List<ResourceEntity> resourcesList;

    public ResourseAdapter(Context context) {
        this.mContext = context;
        mInflate = LayoutInflater.from(mContext);
        resourcesList = new ArrayList<ResourceEntity>();
    }

    public List<ResourceEntity> getResourcesList() {
        return resourcesList;
    }

    public void setResourcesList(List<ResourceEntity> resourcesList) {
        if (resourcesList != null) {
            // Appends rather than replaces: a batch of 10 followed by another batch of 10 gives 20
            // rows. A null argument adds nothing, but the view is still told to refresh.
            this.resourcesList.addAll(resourcesList);
        }
        notifyDataSetChanged();
    }

    public String getLastID() {
        // Needs at least one row: on an empty list, size() - 1 is -1 and get throws
        // IndexOutOfBoundsException.
        return resourcesList.get(resourcesList.size() - 1).getId();
    }

    @Override
    public int getCount() {
        return resourcesList.size();
    }

    @Override
    public ResourceEntity getItem(int position) {
        return resourcesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not tied to any entity.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if (rowView == null) {
            holder = new ViewHolder();
            // A row is inflated only when the list view offers no recycled one; its child views
            // are looked up once and cached in the holder set as the tag.
            rowView = mInflate.inflate(R.layout.resourse_item, null);
            holder.resourse_image = (ImageView) rowView
                    .findViewById(R.id.resourse_image);
            holder.resourse_name = (TextView) rowView
                    .findViewById(R.id.resourse_name);
            holder.favorite_count = (TextView) rowView
                    .findViewById(R.id.favorite_count);
            holder.favorite_time = (TextView) rowView
                    .findViewById(R.id.favorite_time);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Fields are set only for positions inside the list; the list view asks only for 0 to
        // getCount() - 1.
        if (position < resourcesList.size()) {
            holder.resourse_name.setText(resourcesList.get(position)
                    .getSourceName());
            holder.favorite_count.setText(resourcesList.get(position)
                    .getFavorCount());
            holder.favorite_time.setText(StringUtils.getCutedTimeString(
                    resourcesList.get(position).getUploadTime(), 10));

            // The base URL string and the entity's picture path are joined as they are, with no
            // separator added.
            String url = mContext.getString(R.string.http_resourse_url)
                    + resourcesList.get(position).getPicPath();
            // No request is made while the cache manager has no loader, and the image view keeps
            // whatever it showed. The same default drawable serves as both the placeholder while
            // loading and the image on error.
            if (ImageCacheManager.getInstance().getImageLoader() != null) {
                ImageCacheManager
                        .getInstance()
                        .getImageLoader()
                        .get(url,
                                ImageLoader.getImageListener(
                                        holder.resourse_image,
                                        R.drawable.default_resourse_image,
                                        R.drawable.default_resourse_image));
            }
        }
        return rowView;
    }

    static class ViewHolder {
        private ImageView resourse_image;
        private TextView resourse_name, favorite_count, favorite_time;
    }
}
