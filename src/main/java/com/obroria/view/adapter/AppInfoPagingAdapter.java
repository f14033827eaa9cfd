/*
 * Binds app rows the same way as AppInfoAdapter and adds an end-of-list signal. Binding the last
 * position calls the OnEndReachedListener, which a caller can use to fetch the next page. The
 * caller then appends to the shared list and notifies the adapter. The click listener comes
 * through the constructor, and the end listener through setReachedListener.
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

public class AppInfoPagingAdapter extends RecyclerView.Adapter<AppInfoPagingAdapter.AppInfoViewHolder>{

    private final OnItemClickListener clickListener;
    private ArrayList<AppItem> apps;
    /**
     * Set after construction. It must be set before the last row is bound, because onReached is
     * called on it without a null check.
     */
    private OnEndReachedListener reachedListener;


    public void setReachedListener(OnEndReachedListener reachedListener) {
        this.reachedListener = reachedListener;
    }

    public AppInfoPagingAdapter(ArrayList<AppItem> apps,
                                OnItemClickListener clickListener) {
        this.apps = apps;
        this.clickListener = clickListener;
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
            String version = "v" + app.getFile().getVersionName();
            holder.versionView.setText(version);
        } else {
            holder.versionView.setText("");
        }

        // String form of the average rating; every item must carry stats and a rating.
        holder.rateView.setText(String.valueOf(app.getStats().getRating().getAvg()));
        holder.sizeView.setText(AppUtils.formatSize(app.getSize()));

        Picasso.get()
                .load(app.getIcon())
                .into(holder.iconView);

        Typeface mTypeface = Typeface.createFromAsset(holder.itemView.getContext().getResources().getAssets(),"fonts/opensans_semibold.ttf");
        holder.nameView.setTypeface(mTypeface);

        holder.itemView.setOnClickListener(v -> notifyItemClick(app, position, v));

        // reach ended
        if((apps.size() - 1) == position) {
            // Only the last row matches: with 20 apps, binding position 19 fires. It fires on
            // every bind of that row, including rebinds after scrolling back, so the listener
            // should ignore repeats while a load is running. An empty list never binds, so it
            // never fires.
            reachedListener.onReached();
        }
    }

    private void notifyItemClick(AppItem app, int position, View v) {
        clickListener.onItemClick(app, position);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public interface OnItemClickListener {
        void onItemClick(AppItem item, int position);
    }

    /**
     * Called once for each bind of the final row.
     */
    public interface OnEndReachedListener {
        void onReached();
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
