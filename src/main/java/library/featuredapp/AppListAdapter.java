/*
 * Feeds the activity's list view. Each row is inflated once and then reused, and on every bind it
 * is filled with an entry's title, description and icon. The icon loads through an ImageLoader
 * that uses the same cache directory name as the grid.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dorbera.library.R;
import dorbera.util.ImageLoader;

class AppListAdapter extends BaseAdapter {

    private List<AppInfo> apps = new ArrayList<>();
    private LayoutInflater inflater = null;
    private ImageLoader imageLoader;


    AppListAdapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext(), false, ".apps_cache");
    }

    /**
     * Keeps the caller's list reference rather than copying it; a null list is allowed and counts
     * as empty.
     */
    void setApps(ArrayList<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps == null ? null : apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not tied to entries across setApps calls.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused, and both text fields are overwritten below, so no text from
        // another entry remains.
        if(view == null) {
            view = inflater.inflate(R.layout.featured_app_list_item, null);
        }

        AppInfo data = apps.get(i);
        ((TextView) view.findViewById(R.id.featured_app_name)).setText(data.title);
        ((TextView) view.findViewById(R.id.featured_app_description)).setText(data.description);

        imageLoader.load(data.iconUrl, (ImageView) view.findViewById(R.id.featured_app_icon));

        return view;
    }
}
