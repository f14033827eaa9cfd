/*
 * Lists the downloads that are running or queued, keeps each row's status current, and shows an
 * ongoing notification while any download is running. The status tracker created in onCreate is
 * asked for downloads on each resume. Its answer comes through onDownloads, which rebuilds two
 * parallel lists: one of entries for the adapter and one of their download ids. It also registers
 * one listener per row with the CacheCleaner singleton. Those listeners update or drop their row
 * as events arrive, then ask the tracker for counts to refresh the notification.
 */
package com.obroria.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obroria.R;
import com.obroria.model.download.DownloadEntry;
import com.obroria.ui.DownloadStatusTracker;
import com.obroria.util.CacheCleaner;
import com.obroria.util.DownloadItemLookup;
import com.obroria.util.DownloadListener;
import com.obroria.util.Logger;
import com.obroria.view.adapter.DownloadAdapter;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2core.DownloadBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists the downloads that are running or queued.
 */
public class MyDownloadsActivity extends BaseActivity implements DownloadStatusTracker.DownloadsCallback {

    /**
     * Set by the first tap that opens app info and cleared 500 ms later, so repeated taps in that
     * window start only one activity.
     */
    private boolean launching;
    /**
     * Parallel to downloadIds: index i in both lists describes the same row, so every add and
     * remove must touch both at the same index. This is also the adapter's backing list, so
     * changes show after notifyDataSetChanged.
     */
    private ArrayList<DownloadEntry> downloads;
    private DownloadAdapter adapter;
    private DownloadStatusTracker presenter;
    /**
     * Holds the download id for the entry at the same index in downloads; listeners find their
     * current row with indexOf on this list.
     */
    private ArrayList<Integer> downloadIds;
    /**
     * The listeners registered by the last rebuild, one per listed download. The next rebuild and
     * onDestroy remove them all.
     */
    private final List<FetchListener> fetchListeners = new ArrayList<>();

    @BindView(R.id.my_download_text)
    TextView textView;
    @BindView(R.id.list)
    RecyclerView list;

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            Logger.debug(this, "onResume");
            // Asks the tracker for the current downloads; onDownloads is this activity's
            // DownloadsCallback method and rebuilds the whole list.
            presenter.trackDownloads();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_downloads);
        setDefaultToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Must come after setContentView so the bound views exist, and before list is used below.
        ButterKnife.bind(this);
        downloads = new ArrayList<>();
        downloadIds = new ArrayList<>();
        // The adapter keeps this same downloads list, so the list is always changed in place
        // (clear, add, remove) and never replaced.
        adapter = new DownloadAdapter(this, downloads, this::openAppInfo, this::removeDownload);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.setAdapter(adapter);

        presenter = new DownloadStatusTracker(this);
    }

    private void openAppInfo(DownloadEntry app, int position) {
        if (!launching) {
            launching = true;
            Intent intent = new Intent(this, AppInfoActivity.class);
            intent.putExtra("appID", String.valueOf(app.getId()));
            intent.putExtra("packageName", String.valueOf(app.getPackageName()));
            startActivity(intent);
            // Clears the guard 500 ms later through a Handler on the current (main) thread's
            // looper.
            new Handler().postDelayed(this::clearLaunching, 500);
        }
    }

    private void clearLaunching() {
        launching = false;
    }

    /**
     * Removes row pos when the user asks. It deletes the download through CacheCleaner by its id,
     * then drops the same index from both lists so they stay aligned, and updates the count label.
     * The id is read before the removes, because afterwards index pos holds the next row.
     */
    private void removeDownload(DownloadEntry download, int pos) {
        CacheCleaner.getInstance().delete(downloadIds.get(pos));
        downloads.remove(pos);
        downloadIds.remove(pos);
        adapter.notifyDataSetChanged();
        String text = "Number of Downloads: " + downloads.size();
        textView.setText(text);
    }

    /**
     * Rebuilds the screen from a fresh download list. Both lists are cleared and the old listeners
     * unregistered first, so a repeated call leaves no listener acting on rows from an earlier
     * list.
     */
    @Override
    public void onDownloads(List<Download> downloads) {
        this.downloads.clear();
        downloadIds.clear();
        removeListeners();
        adapter.notifyDataSetChanged();
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification needs a channel from Android 8.0 on; creating channel "download" again
        // with the same id on each rebuild does not add a second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("download", "Download channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (manager != null) {
                manager.createNotificationChannel(mChannel);
            }
        }
        // One builder is shared by every listener of this rebuild; each notification update
        // overwrites its title and text.
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "download").setSmallIcon(R.drawable.ic_logo);

        DownloadEntry downloadEntry;
        for (Download dl : downloads) {
            // Only running and queued downloads get a row; a download in any other state at
            // rebuild time is skipped.
            if (dl.getStatus() == Status.DOWNLOADING || dl.getStatus() == Status.QUEUED) {
                // An exception while handling one download, such as from the lookup, is logged,
                // and the loop goes on with the next download.
                try {
                    Logger.debug(this, "id: " + dl.getId());
                    downloadEntry = DownloadItemLookup.get(dl.getId());
                    // The duplicate check compares entry ids, not download ids: if two downloads
                    // map to entries with the same id, only the first gets a row and a listener.
                    boolean notInList = true;
                    for (DownloadEntry downloadListItem : this.downloads) {
                        if (downloadListItem.getId().equals(downloadEntry.getId())) {
                            notInList = false;
                        }
                    }
                    if (notInList) {
                        downloadIds.add(dl.getId());
                        this.downloads.add(downloadEntry);
                        // Each added download gets its own listener. It reacts only to events
                        // whose getId() equals this dl's getId().
                        FetchListener fetchListener = new DownloadListener() {
                            /** The download's row where it stands now, or -1 once it is gone. */
                            private int position() {
                                // The index is looked up on each event rather than kept, because
                                // removing an earlier row shifts later ones. With ids [7, 9], once
                                // 7 completes, 9 moves from row 1 to row 0 and indexOf returns 0.
                                return downloadIds.indexOf(dl.getId());
                            }

                            @Override
                            public void onCompleted(Download download) {
                                if (download.getId() == dl.getId()) {
                                    // Removes its own row from both parallel lists, then
                                    // refreshes the label and notification.
                                    int position = position();
                                    MyDownloadsActivity.this.downloads.remove(position);
                                    downloadIds.remove(position);
                                    adapter.notifyDataSetChanged();
                                    String text = "Number of Downloads: " + MyDownloadsActivity.this.downloads.size();
                                    textView.setText(text);
                                    updateNotification(manager, builder);
                                }
                            }

                            @Override
                            public void onResumed(Download download) {
                                super.onResumed(download);
                                if (download.getId() == dl.getId()) {
                                    // get throws when the row is gone. The error is logged and
                                    // the adapter is still refreshed.
                                    try {
                                        MyDownloadsActivity.this.downloads
                                                .get(position()).setStatus(Status.DOWNLOADING.getValue());
                                    } catch (Exception e) {
                                        Logger.debug(this, "index error", e);
                                    }
                                    adapter.notifyDataSetChanged();
                                    updateNotification(manager, builder);
                                }
                            }

                            @Override
                            public void onPaused(Download download) {
                                super.onPaused(download);
                                if (download.getId() == dl.getId()) {
                                    try {
                                        // The entry keeps its status as Fetch's integer value of
                                        // the Status, not as the enum.
                                        MyDownloadsActivity.this.downloads
                                                .get(position()).setStatus(Status.PAUSED.getValue());
                                    } catch (Exception e) {
                                        Logger.debug(this, "index error", e);
                                    }
                                    adapter.notifyDataSetChanged();
                                    updateNotification(manager, builder);
                                }
                            }

                            @Override
                            public void onRemoved(Download download) {
                                super.onRemoved(download);
                                if (download.getId() == dl.getId()) {
                                    try {
                                        // Unlike onCompleted, removal, deletion and cancelling
                                        // keep the row and only change its status.
                                        MyDownloadsActivity.this.downloads
                                                .get(position()).setStatus(Status.REMOVED.getValue());
                                    } catch (Exception e) {
                                        Logger.debug(this, "index error", e);
                                    }
                                    adapter.notifyDataSetChanged();
                                    updateNotification(manager, builder);
                                }
                            }

                            @Override
                            public void onQueued(Download download, boolean waitingOnNetwork) {
                                super.onQueued(download, waitingOnNetwork);
                                if (download.getId() == dl.getId()) {
                                    try {
                                        MyDownloadsActivity.this.downloads
                                                .get(position()).setStatus(Status.QUEUED.getValue());
                                    } catch (Exception e) {
                                        Logger.debug(this, "index error", e);
                                    }
                                    adapter.notifyDataSetChanged();
                                    updateNotification(manager, builder);
                                }
                            }

                            @Override
                            public void onDeleted(Download download) {
                                super.onDeleted(download);
                                if (download.getId() == dl.getId()) {
                                    try {
                                        MyDownloadsActivity.this.downloads
                                                .get(position()).setStatus(Status.DELETED.getValue());
                                    } catch (Exception e) {
                                        Logger.debug(this, "index error", e);
                                    }
                                    adapter.notifyDataSetChanged();
                                    updateNotification(manager, builder);
                                }
                            }

                            @Override
                            public void onCancelled(Download download) {
                                super.onCancelled(download);
                                if (download.getId() == dl.getId()) {
                                    try {
                                        MyDownloadsActivity.this.downloads
                                                .get(position()).setStatus(Status.CANCELLED.getValue());
                                    } catch (Exception e) {
                                        Logger.debug(this, "index error", e);
                                    }
                                    adapter.notifyDataSetChanged();
                                    updateNotification(manager, builder);
                                }
                            }

                            @Override
                            public void onStarted(Download download,
                                                  List<? extends DownloadBlock> downloadBlocks,
                                                  int totalBlocks) {
                                super.onStarted(download, downloadBlocks, totalBlocks);
                                // A download that starts is marked DOWNLOADING, the same as one
                                // that resumes.
                                if (download.getId() == dl.getId()) {

                                    try {
                                        MyDownloadsActivity.this.downloads
                                                .get(position()).setStatus(Status.DOWNLOADING.getValue());
                                    } catch (Exception e) {
                                        Logger.debug(this, "index error", e);
                                    }
                                    adapter.notifyDataSetChanged();
                                    updateNotification(manager, builder);
                                }
                            }
                        };
                        // Kept in fetchListeners so removeListeners can unregister exactly the
                        // listeners added by this rebuild.
                        fetchListeners.add(fetchListener);
                        CacheCleaner.getInstance().addListener(fetchListener);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(this, "null Error in My downloads");
                }
            }
        }

        // The count shows only the rows actually added, after skipped statuses and duplicates.
        String text = "Number of Downloads: " + this.downloads.size();
        textView.setText(text);
    }

    /**
     * Asks the tracker for the active and downloading counts; its callback then shows or cancels
     * the notification with this rebuild's manager and builder.
     */
    private void updateNotification(NotificationManager manager, NotificationCompat.Builder builder) {
        presenter.trackCounts((countActive, countDownloading) ->
                showActiveNotification(builder, manager, countActive, countDownloading));
    }

    /**
     * Reuses notification id 133, so each update replaces the previous one. Example: 3 active and
     * 1 downloading shows "Total active:3 /Downloading:1"; 2 active and 0 downloading cancels it.
     * The returned true goes back to the tracker's callback.
     */
    private Boolean showActiveNotification(NotificationCompat.Builder builder,
                                           NotificationManager manager, Integer countActive,
                                           Integer countDownloading) {
        Logger.debug(this, "Number of active downloads: " + countActive);
        Notification notification = builder.setContentTitle("Obroria downloading...")
                .setContentText("Total active:" + countActive + " /Downloading:" + countDownloading)
                .setSmallIcon(R.drawable.ic_logo).build();
        if (countDownloading != 0) {
            manager.notify(133, notification);
        } else {
            manager.cancel(133);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Any exception from removeListener is only logged, so super.onDestroy still runs.
        try {
            removeListeners();
        } catch (Exception e) {
            Logger.error(this, "Error removing fetch listener.");
        }
        super.onDestroy();
    }

    /**
     * Clearing after unregistering leaves the list empty for the next rebuild, so no listener is
     * unregistered twice.
     */
    private void removeListeners() {
        for (FetchListener fetchListener : fetchListeners) {
            CacheCleaner.getInstance().removeListener(fetchListener);
        }
        fetchListeners.clear();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back and reports the event as handled.
        onBackPressed();
        return true;
    }
}
