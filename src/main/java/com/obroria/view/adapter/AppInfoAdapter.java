/*
 * Binds apps to list rows showing the icon, the name in a semibold asset font, the version, the
 * formatted size and the average rating. Row taps go to the listener with the app and its bound
 * position. The list passed in is read directly rather than copied, so a caller that changes it
 * must notify the adapter.
 */
package com.obroria.view.adapter;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.apps.AppItem;
import com.obroria.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AppInfoAdapter extends RecyclerView.Adapter<AppInfoAdapter.AppInfoViewHolder> {

    private final OnAppClickListener listener;
    /**
     * The caller's list itself; getItemCount and binding both read it directly.
     */
    private ArrayList<AppItem> apps;


    public AppInfoAdapter(ArrayList<AppItem> apps,
                          OnAppClickListener listener) {
        this.apps = apps;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AppInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_info_item_list,
                        parent,
                        false);
        return new AppInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppInfoViewHolder holder, int position) {

        final AppItem app = apps.get(position);

        holder.nameView.setText(app.getName());

        if (app.getFile() != null) {
            // Version text comes from the item's file; an item without one shows none.
            String version = "v" + app.getFile().getVersionName();
            holder.versionView.setText(version);
        } else {
            holder.versionView.setText("");
        }

        // Average rating is shown as String.valueOf of the value, unrounded. Every item must carry
        // stats and a rating, since the chain is read without checks.
        holder.rateView.setText(String.valueOf(app.getStats().getRating().getAvg()));
        holder.sizeView.setText(AppUtils.formatSize(app.getSize()));

        // The icon loads asynchronously. Picasso replaces any pending load into the same recycled
        // view, so a fast scroll won't show an older row's icon.
        Picasso.get()
                .load(app.getIcon())
                .into(holder.iconView);

        // The font file is read from assets again on every bind.
        Typeface mTypeface = Typeface.createFromAsset(holder.itemView.getContext().getResources().getAssets(),"fonts/opensans_semibold.ttf");
        holder.nameView.setTypeface(mTypeface);

        // The listener captures the position at bind time, not at tap time.
        holder.itemView.setOnClickListener(v -> notifyItemClick(app, position, v));
    }

    private void notifyItemClick(AppItem app, int position, View v) {
        listener.onItemClick(app, position);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public interface OnAppClickListener {
        void onItemClick(AppItem item, int position);
    }

    class AppInfoViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView versionView;
        private TextView sizeView;
        private TextView rateView;

        private AppInfoViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.app_info_image);
            nameView = v.findViewById(R.id.app_info_name);
            versionView = v.findViewById(R.id.app_info_developer);
            sizeView = v.findViewById(R.id.app_info_download_size);
            rateView = v.findViewById(R.id.app_info_rate);
        }
    }

}
