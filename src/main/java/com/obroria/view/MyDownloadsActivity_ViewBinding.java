/*
 * Binds MyDownloadsActivity's list and count label to views found by id under the given root, and
 * clears those fields again on unbind.
 */
package com.obroria.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obroria.R;

public class MyDownloadsActivity_ViewBinding implements Unbinder {
    private MyDownloadsActivity target;

    public MyDownloadsActivity_ViewBinding(MyDownloadsActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails at once if a view is missing or of another type, naming the
        // field in its message.
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.my_download_text, "field 'textView'", TextView.class);
    }

    @Override
    public void unbind() {
        MyDownloadsActivity target = this.target;
        // target is nulled first, so a second unbind finds null and does nothing.
        this.target = null;
        if (target != null) {
            target.list = null;
            target.textView = null;
        }
    }
}
