/*
 * Lists download entries with their name and a status label. Taps on the row go to one listener
 * and taps on the row's button go to a cancel listener, each with the entry and its bound
 * position. The label is chosen by comparing the entry's status with fetch2 Status values:
 * DOWNLOADING, PENDING, or nothing for other states.
 */
package com.obroria.view.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.model.download.DownloadEntry;
import com.obroria.util.Logger;
import com.tonyodev.fetch2.Status;

import java.util.ArrayList;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

    private final OnDownloadItemClickListener itemListener;
    private final OnCancelClickListener cancelListener;
    /**
     * The caller's list, read directly; changes to it need an adapter notification.
     */
    private ArrayList<DownloadEntry> downloads;
    private Activity activity;

    public DownloadAdapter(Activity activity,
                           ArrayList<DownloadEntry> downloads,
                           OnDownloadItemClickListener itemListener,
                           OnCancelClickListener cancelListener) {
        this.activity = activity;
        this.downloads = downloads;
        this.itemListener = itemListener;
        this.cancelListener = cancelListener;
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_download_item,
                        parent,
                        false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {

        final DownloadEntry entry = downloads.get(position);

        holder.nameView.setText(entry.getName());

        // Logs the raw status on every bind.
        Logger.debug(this, String.valueOf(entry.getStatus()));
        // getStatus() carries a fetch2 Status value. Since equals is used, both sides must be the
        // same boxed type to match.
        if (entry.getStatus().equals(Status.DOWNLOADING.getValue())) {
            holder.planView.setText("(DOWNLOADING)");
        } else if (entry.getStatus().equals(Status.QUEUED.getValue())) {
            // A queued download is shown to the user as PENDING.
            holder.planView.setText("(PENDING)");
        } else {
            // Every other status clears the label, so a recycled row never keeps a previous
            // entry's text.
            holder.planView.setText("");
        }

        holder.itemView.setOnClickListener(v -> notifyItemClick(entry, position, v));
        // The row and its button have separate listeners. Android delivers a tap on the button to
        // the button, not to the row beneath it, so it reaches only the cancel listener.
        holder.actionButton.setOnClickListener(v -> notifyCancelClick(entry, position, v));

    }

    private void notifyItemClick(DownloadEntry entry, int position, View v) {
        itemListener.onItemClick(entry, position);
    }

    private void notifyCancelClick(DownloadEntry entry, int position, View v) {
        cancelListener.onCancelClick(entry, position);
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    public interface OnDownloadItemClickListener {
        void onItemClick(DownloadEntry item, int position);
    }

    /**
     * Receives the entry whose button was tapped and its bound position.
     */
    public interface OnCancelClickListener {
        void onCancelClick(DownloadEntry item, int position);
    }

    class DownloadViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ProgressBar progressBar;
        private Button actionButton;
        private TextView planView;

        private DownloadViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.download_app_item_name);
            progressBar = v.findViewById(R.id.download_app_item_progress);
            actionButton = v.findViewById(R.id.download_app_item_btn);
            planView = v.findViewById(R.id.download_app_item_plan);
        }
    }

}
