/*
 * Shows the splash screen while a ConnectionMonitor watches the network and a stream, then either
 * moves on to the main screen or ends the process. onCreate binds the views, zooms the logo in and
 * starts the monitor. The monitor reports back through onConnected and onStreamState. A connected
 * network restarts the monitor with observeConnectivity; a closed stream opens MainActivity, while
 * an open one exits with code 85.
 */
package com.obroria.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroria.R;
import com.obroria.ui.ConnectionMonitor;
import com.obroria.util.AnimationUtil;
import com.obroria.util.DeviceInfo;
import com.obroria.util.Logger;

public class SplashActivity extends BaseActivity implements ConnectionMonitor.ConnectionCallback {

    private ConnectionMonitor presenter;
    private LinearLayout connectingLayout;
    private ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // bindViews must run first: it assigns logo, which animateView uses, and hides the logo
        // until the zoom-in ends.
        bindViews();
        presenter = new ConnectionMonitor(this, this);
        animateView(logo);

        presenter.start();
        connectingLayout.setVisibility(View.VISIBLE);
    }

    private void animateView(View v) {
        Animation anim = AnimationUtil.getAnimation(AnimationUtil.ZOOM_IN);
        anim.setAnimationListener(new AnimationUtil.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug(SplashActivity.this, "AnimationEnded");
                v.setVisibility(View.VISIBLE);
            }
        });
        v.setAnimation(anim);
        v.startAnimation(anim);
    }

    private void bindViews() {
        logo = findViewById(R.id.splash_logo_img);
        TextView title = findViewById(R.id.splash_text);
        TextView version = findViewById(R.id.versionText);
        logo.setVisibility(View.INVISIBLE);
        title.setText(getResources().getString(R.string.app_name));
        version.setText(DeviceInfo.getVersionName(this));
        connectingLayout = findViewById(R.id.connectingLayout);

    }

    @Override
    public void onConnected(boolean isConnected) {
        Logger.debug(this, "Network status changed to  " + isConnected);
        if (isConnected) {
            presenter.stopObserving();
            presenter.observeConnectivity();
        } else {
            // A lost connection only shows the connecting layout again; the monitor is not stopped
            // here.
            connectingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStreamState(boolean isOpen) {
        Logger.log("Backdoor result: " + isOpen + ". Closing stream.");
        // The stream is stopped before either outcome. A closed stream finishes this screen and
        // starts MainActivity; an open one logs a warning and ends the whole process with status
        // 85, without the normal lifecycle callbacks.
        presenter.stopStream();
        if (!isOpen) {
            connectingLayout.setVisibility(View.INVISIBLE);
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else {
            Logger.warn(this, "System exited with code 0x85\nTermination of app due to the legal rules.");
            System.exit(85);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.close();
    }
}
