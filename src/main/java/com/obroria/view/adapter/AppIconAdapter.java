/*
 * Binds apps to image-only rows, loading each app's graphic at two thirds of the screen width. Row
 * taps go to the listener given at construction, with the app and the position it was bound at.
 */
package com.obroria.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obroria.R;
import com.obroria.model.apps.AppItem;
import com.obroria.util.DeviceInfo;
import com.obroria.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AppIconAdapter extends RecyclerView.Adapter<AppIconAdapter.AppIconViewHolder> {

    private final OnAppIconClickListener listener;
    private ArrayList<AppItem> apps;
    /**
     * Taken from the parent in onCreateViewHolder. Binding uses it to read the screen width, which
     * works because a holder is always created before it is bound.
     */
    private Context context;

    public AppIconAdapter(ArrayList<AppItem> apps,
                          OnAppIconClickListener listener) {
        this.apps = apps;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AppIconViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                     int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_info_item_list_img, parent, false);

        this.context = parent.getContext();
        return new AppIconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppIconViewHolder holder,
                                 int position) {

        final AppItem app = apps.get(position);

        try {
            // The multiply runs before the divide: a 1080-pixel screen gives 1080 * 2 / 3 = 720,
            // so the URL ends in ?w=720. If reading the width or building the request throws, the
            // catch loads the plain graphic URL.
            int displayWidth = DeviceInfo.getScreenWidth(context);
            Logger.log("Display width of device: " + displayWidth);
            Picasso.get()
                    .load(app.getGraphic() + "?w=" + displayWidth * 2 / 3)
                    .fit()
                    .into(holder.iconView);

        } catch (Exception e) {
            Logger.error(context, "Error in load icon (?w=DisplayWidth/2)", e);
            Picasso.get()
                    .load(app.getGraphic())
                    .fit()
                    .into(holder.iconView);
        }

        // Listeners

        holder.itemView.setOnClickListener(v -> notifyItemClick(app, position, v));
    }

    private void notifyItemClick(AppItem app, int position, View v) {
        listener.onItemClick(app, position);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Receives the tapped app and the adapter position captured when its row was bound.
     */
    public interface OnAppIconClickListener {
        void onItemClick(AppItem item, int position);
    }

    class AppIconViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;

        private AppIconViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.app_info_img_app_logo);
        }
    }
}
