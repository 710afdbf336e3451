/*
 * Shows a two-column grid of the screens that ThemeResolver.getScreens returns and whose manifest
 * parent is this class, and starts the tapped one by class name. onCreate filters those screens
 * into entries once. The inner adapter then reads that list for its item count, labels and click
 * targets. The remaining overrides supply the base activity's layout, toolbar, analytics and
 * parent-class answers.
 */
package com.mivorio.dev22397.app218710;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen ("activity 000"): a grid of every screen that names it as its parent in the
 * manifest; a tap starts that screen.
 */
public class DashboardActivity extends MivorioActivity {
    private static final int COLUMNS = 2;

    private final List<ActivityInfo> entries = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        for (ActivityInfo info : ThemeResolver.getScreens(this)) {
            // Matching is by full class name, so a screen whose parent is another class, or has no
            // parent (null), is left out. String.equals returns false for a null argument.
            if (getClass().getName().equals(info.parentActivityName)) {
                entries.add(info);
            }
        }

        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        list.setAdapter(new EntryAdapter());
    }

    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. The title
            // view is looked up again on every bind rather than kept in the holder.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions run from 0 to getItemCount() - 1, so they always index within entries.
            final ActivityInfo info = entries.get(position);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(info.loadLabel(getPackageManager()));
            // The listener is replaced on each bind, so a recycled cell starts the screen it now
            // shows, not the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting by info.name works for classes in this package only, because
                    // setClassName uses this activity as the package context.
                    startActivity(new Intent().setClassName(DashboardActivity.this, info.name));
                }
            });
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
