/*
 * Shows screenshots as images loaded from their URLs, sizing each view from the screenshot's
 * stated width and height. A tapped screenshot is reported with its position.
 */
package com.obroria.view.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obroria.R;
import com.obroria.model.app.Screenshot;
import com.obroria.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ScreenshotViewHolder> {

    private final OnScreenshotClickListener listener;
    private ArrayList<Screenshot> screenshots;


    public ScreenshotAdapter(ArrayList<Screenshot> screenshots,
                             OnScreenshotClickListener listener) {
        this.screenshots = screenshots;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ScreenshotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sreen_shot_item_img,
                        parent,
                        false);
        return new ScreenshotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScreenshotViewHolder holder, int position) {
        Screenshot screenshot = screenshots.get(position);
        Logger.debug(this, "get Height: "+screenshot.getHeight());
        Logger.debug(this, "get Width: "+screenshot.getWidth());
        // Minimum width and height come straight from the screenshot's dimensions, in pixels, so
        // the view has a size before the image arrives. fit() then waits for layout and scales the
        // image to the view's measured bounds.
        holder.imageView.setMinimumWidth(screenshot.getWidth());
        holder.imageView.setMinimumHeight(screenshot.getHeight());
        Picasso.get()
                .load(screenshot.getUrl())
                .fit()
                .into(holder.imageView);

        // Only the position is captured; the screenshot is fetched by that index when the tap
        // happens.
        holder.itemView.setOnClickListener(v -> notifyItemClick(position, v));
    }

    private void notifyItemClick(int position, View v) {
        listener.onItemClick(screenshots.get(position), position);
    }

    @Override
    public int getItemCount() {
        return screenshots.size();
    }

    /**
     * Receives the screenshot at the tapped position and that position.
     */
    public interface OnScreenshotClickListener {
        void onItemClick(Screenshot screenshot, int position);
    }

    public class ScreenshotViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        ScreenshotViewHolder(View v) {
            super(v);
            this.imageView = v.findViewById(R.id.screen_shot_item_image_view);
        }
    }
}
