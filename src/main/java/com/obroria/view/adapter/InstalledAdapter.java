/*
 * Shows one row per InstalledApk from the list passed in. The list is held by reference, so
 * changes to it need a notify call on the adapter before they appear. Each row shows the app's
 * preloaded icon, label and package name, and a tap goes to the caller's listener.
 */
package com.obroria.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.sync.InstalledApk;

import java.util.List;

/**
 * The apps installed on the device, used by the device screen. A tap reports the app and its
 * package name.
 */
public class InstalledAdapter extends RecyclerView.Adapter<InstalledAdapter.InstalledViewHolder> {

    private final Context context;
    private final List<InstalledApk> apps;
    private final OnInstalledClickListener listener;

    public InstalledAdapter(Context context, List<InstalledApk> apps, OnInstalledClickListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @NonNull
    @Override
    public InstalledViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_installed_app, parent, false);
        return new InstalledViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InstalledViewHolder holder, int position) {
        final InstalledApk app = apps.get(position);
        // The icon is a Drawable already loaded when the list was built, so binding does no
        // package-manager work.
        holder.iconView.setImageDrawable(app.getIcon());
        holder.nameView.setText(app.getLabel());
        holder.packageView.setText(app.getPackageName());
        // The listener is set on every bind because holders are reused. The lambda captures this
        // position's app, so a recycled row reports the app it now shows.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(app, app.getPackageName()));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public interface OnInstalledClickListener {
        void onItemClick(InstalledApk app, String packageName);
    }

    /**
     * Looks up the three views once per row, so binding makes no findViewById calls.
     */
    class InstalledViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView packageView;

        private InstalledViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.installed_app_icon);
            nameView = v.findViewById(R.id.installed_app_name);
            packageView = v.findViewById(R.id.installed_app_package);
        }
    }

}
