/*
 * Binds a mixed list to square tiles. AppItem entries show an icon, a name and the average rating
 * and report taps to the listener; any other object becomes an ads tile with no name, image or
 * tap. Each bind sets every visibility and the click listener, so a recycled tile never keeps
 * state from the other kind. The name's text size then shrinks for long text.
 */
package com.obroria.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.obroria.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AppSquareAdapter extends RecyclerView.Adapter<AppSquareAdapter.AppSquareViewHolder> {

    private final OnAppSquareClickListener listener;
    /**
     * Elements of any type; only AppItem instances are treated as apps.
     */
    private ArrayList<Object> items;
    /**
     * Taken from the parent in onCreateViewHolder and used only for error logging.
     */
    private Context context;

    public AppSquareAdapter(ArrayList<Object> apps,
                          OnAppSquareClickListener listener) {
        this.items = apps;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AppSquareViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                     int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_info_item_list_square,
                        parent,
                        false);

        this.context = parent.getContext();
        return new AppSquareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppSquareViewHolder holder,
                                 int position) {

        final Object item = items.get(position);
        if(item instanceof AppItem) {
            AppItem app = (AppItem)item;
            holder.rateIconView.setVisibility(View.VISIBLE);
            holder.rateView.setVisibility(View.VISIBLE);
            holder.adsIconView.setVisibility(View.GONE);
            holder.nameView.setText(app.getName());
            holder.rateView.setText(String.valueOf(app.getStats().getRating().getAvg()));
            try {

                // The icon URL gets a fixed ?w=70 suffix. If building the request throws, the
                // catch loads the bare icon URL.
                Picasso.get()
                        .load(app.getIcon() + "?w=70")
                        .into(holder.iconView);

            } catch (Exception e) {
                Logger.error(context, "Error in load icon (?w=50)", e);
                Picasso.get()
                        .load(app.getIcon())
                        .into(holder.iconView);
            }

            // Listeners
            holder.itemView.setOnClickListener(v -> notifyItemClick(app, position, v));
        } else {
            // Other entries show the ads icon and nothing of an app a recycled holder showed.
            holder.rateIconView.setVisibility(View.GONE);
            holder.rateView.setVisibility(View.GONE);
            holder.adsIconView.setVisibility(View.VISIBLE);
            holder.nameView.setText("");
            // Cancelling before clearing stops a still-running load for the previous app from
            // filling the ads tile later.
            Picasso.get().cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(null);
            holder.itemView.setOnClickListener(null);
        }

        Typeface mTypeface = Typeface.createFromAsset(holder.itemView.getContext().getResources().getAssets(),"fonts/opensans_semibold.ttf");
        holder.nameView.setTypeface(mTypeface);
        // Text longer than 15 characters gets 11 sp, otherwise 13 sp: a 16-character name gets 11,
        // and the empty ads tile gets 13. Both branches set the size, so a recycled tile never
        // keeps the small one.
        if(holder.nameView.getText().toString().length() > 15) {
            holder.nameView.setTextSize(11);
        } else {
            holder.nameView.setTextSize(13);
        }
    }

    private void notifyItemClick(AppItem app, int position, View v) {
        listener.onItemClick(app, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only AppItem taps reach this; ads tiles have no click listener.
     */
    public interface OnAppSquareClickListener {
        void onItemClick(AppItem item, int position);
    }

    class AppSquareViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView rateView;
        private ImageView rateIconView;
        private ImageView adsIconView;

        @SuppressLint("CutPasteId")
        private AppSquareViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.app_info_square_image);
            nameView = v.findViewById(R.id.app_info_square_name);
            rateView = v.findViewById(R.id.app_info_square_rate);
            rateIconView = v.findViewById(R.id.app_info_square_rate_icon);
            adsIconView = v.findViewById(R.id.app_info_square_ads_icon);
        }
    }
}
