/*
 * Shows two groups of entries: a horizontal grid of featured entries held in FeaturedApps.apps,
 * and a list of extra entries fetched on each open. onCreate starts a background thread that shows
 * any cached featured entries, then fetches and shows the list, and on a first load refreshes the
 * featured entries before showing the grid. Every view change is posted to the UI thread. Tapping
 * either group opens the entry, and grid taps also mark it clicked.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dorbera.library.R;
import dorbera.util.ActivityInit;
import dorbera.util.ImageLoader;
import dorbera.widget.HorizontalGridView;
import dorbera.widget.RecyclerView;

public class FeaturedAppActivity extends Activity {

    ListView appList;
    AppListAdapter listAdapter;
    GridAdapter gridAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInit.init(this);
        setContentView(R.layout.featured_app_activity);
        setupViews();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sampled before any fetch, so a shared list that is already populated skips the
                // network refresh and is shown straight away.
                boolean loadedBefore = FeaturedApps.apps.size() > 0;

                // Runs before the list fetch, so cached featured entries appear without waiting on
                // the network.
                showContentIfLoaded();

                // fetch apps
                showApps(FeaturedApps.fetchMoreApps());

                // The featured entries are fetched only on a first load; later opens reuse
                // FeaturedApps.apps until refresh or setAppsFromJson replaces it.
                if (!loadedBefore) {
                    FeaturedApps.refresh();
                    showContentIfLoaded();
                }
            }
        }).start();
    }

    /**
     * Called off the UI thread, so the adapter update is posted. The content layout is shown even
     * when the fetch returned an empty list.
     */
    private void showApps(final ArrayList<AppInfo> apps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.setApps(apps);
                findViewById(R.id.featured_app_content_layout).setVisibility(View.VISIBLE);
            }
        });
    }

    private void showContentIfLoaded() {
        // Checked on the background thread; with no featured entries nothing is posted and the
        // layout keeps its declared visibility.
        if (FeaturedApps.apps.size() != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshGrid();
                    findViewById(R.id.featured_app_content_layout).setVisibility(View.VISIBLE);
                }
            });
        }
    }


    private void setupViews() {
        findViewById(R.id.featured_app_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // ListView
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appList = (ListView) findViewById(R.id.featured_app_list_view);
        // The header is added as not selectable and shifts list positions by one. Reading the item
        // through the adapter passed to onItemClick accounts for that offset.
        appList.addHeaderView(inflater.inflate(R.layout.featured_app_list_header, null), null, false);
        listAdapter = new AppListAdapter(this);
        appList.setAdapter(listAdapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppInfo app = (AppInfo) adapterView.getAdapter().getItem(i);
                AppLauncher.openApp(FeaturedAppActivity.this, app);
            }
        });

        // GridView
        gridAdapter = new GridAdapter(this);
        HorizontalGridView grid = (HorizontalGridView) findViewById(R.id.hgv);
        grid.setAdapter(gridAdapter);
    }

    private void refreshGrid() {
        if (FeaturedApps.apps.size() > 0) {
            // Sorting replaces FeaturedApps.apps with a new list, and the grid is then given that
            // same new reference.
            FeaturedApps.sortUnclickedFirst(this);
            gridAdapter.setApps(FeaturedApps.apps);
        }
    }

    /**
     * Binds grid cells from a reference to the shared featured list and checks the click marks in
     * shared preferences on every bind.
     */
    private class GridAdapter extends RecyclerView.a {
        private ArrayList<AppInfo> apps = new ArrayList<>();
        private ImageLoader imageLoader;
        private Activity activity;

        GridAdapter(Activity activity) {
            this.activity = activity;
            imageLoader = new ImageLoader(activity, false, ".apps_cache");
        }
        void setApps(ArrayList<AppInfo> apps) {
            this.apps = apps;
            ʽ();
        }

        @Override
        public RecyclerView.s ʻ(ViewGroup viewGroup, int i) {
            return new GridHolder(LayoutInflater.from(FeaturedAppActivity.this).inflate(R.layout.featured_app_gird_item, viewGroup, false));
        }

        @Override
        public void ʻ(RecyclerView.s viewHolder, int i) {
            final int idx = viewHolder.ʼ();
            // Reads from this adapter's own reference, which setApps swaps. A tap does not
            // re-sort, so positions stay fixed until refreshGrid runs again.
            final AppInfo app = apps.get(idx);

            // The new label's visibility comes from isClicked at bind time, so it reflects the
            // stored click list whenever this cell is bound.
            imageLoader.load(app.iconUrl, ((GridHolder) viewHolder).icon);
            ((GridHolder) viewHolder).title.setText(app.title);
            ((GridHolder) viewHolder).newLabel.setVisibility(AppLauncher.isClicked(activity,  app.packageId) ? View.GONE : View.VISIBLE);

            // The entry is opened before it is marked, and openApp swallows failures, so the mark
            // is stored even when no app could handle the launch.
            viewHolder.ʿ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLauncher.openApp(FeaturedAppActivity.this, app);
                    AppLauncher.markClicked(activity,  app.packageId);
                    ʽ();  // item refresh
                }
            });

        }

        @Override
        public int ʻ() {
            return apps.size();
        }

    }

    /**
     * Caches the three child views, looked up once per inflated grid cell.
     */
    class GridHolder extends RecyclerView.s {
        ImageView icon;
        TextView newLabel;
        TextView title;

        GridHolder(View itemView) {
            super(itemView);
            icon = (ImageView)itemView.findViewById(R.id.featured_app_gird_image);
            newLabel = (TextView)itemView.findViewById(R.id.topapps_gird_item_new);
            title = (TextView)itemView.findViewById(R.id.featured_app_gird_title);
        }
    }
}
