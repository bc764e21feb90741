/*
 * Builds a grid screen from the activity names a subclass returns. onCreate gives the recycler
 * view an EntryAdapter over those names, and the adapter turns each position into a ComponentName
 * under the app's package. Each row shows the label the package manager reports for that
 * component, or the bare name when none is found, and a tap starts the component by an explicit
 * intent.
 */
package com.valtania.gendaphool.badshah;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the activities named by getActivityNames() as a grid above the ad banner layout. Each
 * entry carries its activity's label, and a tap on it starts that activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /**
     * The names of the grid's activities, relative to the package.
     */
    protected abstract String[] getActivityNames();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // The subclass's names are fetched once, here; the adapter holds that array for both the
        // row count and every bind.
        recyclerView.setAdapter(new EntryAdapter(getActivityNames()));
    }

    private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] names;

        EntryAdapter(String[] names) {
            this.names = names;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the row
            // view is the plain TextView that the bind step casts.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The name is appended to the package with a dot, so a name "Settings" becomes
            // "<package>.Settings"; the component is final so the click lambda can capture it.
            final ComponentName component = new ComponentName(AndromoRecyclerActivity.this,
                    getPackageName() + "." + names[position]);
            TextView textView = (TextView) holder.itemView;
            try {
                // The activity's label from the manifest.
                textView.setText(getPackageManager().getActivityInfo(component, 0).loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                // With no matching manifest entry the raw name is shown, so the row is never
                // blank.
                textView.setText(names[position]);
            }
            // Set on every bind because a recycled row may now stand for a different position.
            textView.setOnClickListener(v -> startActivity(new Intent().setComponent(component)));
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
