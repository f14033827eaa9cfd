/*
 * Binds a list of AppSummary entries to rows of item_update_app, each showing the app's name, a
 * version label and its icon, and passes row taps to the listener given at construction. The
 * adapter reads straight from the caller's list, so the item count and the rows follow whatever
 * that list holds when the RecyclerView next asks. onCreateViewHolder inflates a row and its
 * holder looks up the three views once; onBindViewHolder then fills them for each position.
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
import com.obroria.model.sync.AppSummary;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Installed apps that the store has a newer version of, used by the device screen. A tap reports
 * the app and its bind-time position.
 */
public class UpdatesAdapter extends RecyclerView.Adapter<UpdatesAdapter.UpdateViewHolder> {

    private final Context context;
    /**
     * The caller's list instance. The caller mutates it and calls notifyDataSetChanged.
     */
    private final ArrayList<AppSummary> apps;
    private final OnUpdateClickListener listener;

    public UpdatesAdapter(Context context, ArrayList<AppSummary> apps, OnUpdateClickListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @NonNull
    @Override
    public UpdateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the RecyclerView's layout
        // params and leaves attaching to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_update_app, parent, false);
        return new UpdateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UpdateViewHolder holder, int position) {
        final AppSummary app = apps.get(position);
        holder.nameView.setText(app.getName());
        // Without file data there is no version to show. The text is cleared rather than left
        // alone because a recycled holder still carries the previous row's text.
        if (app.getFile() != null) {
            holder.versionView.setText("v" + app.getFile().getVersionName());
        } else {
            holder.versionView.setText("");
        }
        // Picasso loads the icon asynchronously into the holder's ImageView. A new load into the
        // same view replaces one still pending for an earlier row.
        Picasso.get()
                .load(app.getIcon())
                .into(holder.iconView);
        holder.itemView.setOnClickListener(v -> listener.onItemClick(app, position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public interface OnUpdateClickListener {
        void onItemClick(AppSummary app, int position);
    }

    class UpdateViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView versionView;

        private UpdateViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.update_app_icon);
            nameView = v.findViewById(R.id.update_app_name);
            versionView = v.findViewById(R.id.update_app_version);
        }
    }

}
