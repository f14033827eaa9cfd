// Stand-in for AdvanceDrawerLayout (com.infideap.drawerbehavior), written for this app:
// a support DrawerLayout that scales, raises and rounds its content as a drawer opens.
package com.infideap.drawerbehavior;

import android.content.Context;
import android.graphics.Outline;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * For each side given a setting, the content follows that side's drawer as it slides open: it
 * moves aside by the drawer's visible width, shrinks to the set scale, rises to the set elevation
 * and rounds its corners to the set radius, all in proportion to the slide offset.
 */
public class AdvanceDrawerLayout extends DrawerLayout {

    /** Settings keyed by the gravity the caller gave (e.g. GravityCompat.START). */
    private final SparseArray<SideSetting> settings = new SparseArray<>();
    /** Current corner radius of the content, in pixels. */
    private float contentRadius;
    private final ViewOutlineProvider roundedOutline = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), contentRadius);
        }
    };

    public AdvanceDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                applySlide(drawerView, slideOffset);
            }
        });
    }

    /**
     * Scale of the content when the drawer of this side is fully open, e.g. 0.9f.
     */
    public void setViewScale(int gravity, float percentage) {
        settingOf(gravity).scale = percentage;
    }

    /**
     * Elevation in dp of the content when the drawer of this side is fully open.
     */
    public void setViewElevation(int gravity, float elevation) {
        settingOf(gravity).elevation = elevation;
    }

    /**
     * Corner radius in dp of the content when the drawer of this side is fully open.
     */
    public void setRadius(int gravity, float radius) {
        settingOf(gravity).radius = radius;
    }

    private SideSetting settingOf(int gravity) {
        SideSetting setting = settings.get(gravity);
        if (setting == null) {
            setting = new SideSetting();
            settings.put(gravity, setting);
        }
        return setting;
    }

    private int absoluteGravity(int gravity) {
        return GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this))
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private void applySlide(View drawerView, float slideOffset) {
        int drawerSide = absoluteGravity(((LayoutParams) drawerView.getLayoutParams()).gravity);
        SideSetting setting = null;
        for (int i = 0; i < settings.size(); i++) {
            if (absoluteGravity(settings.keyAt(i)) == drawerSide) {
                setting = settings.valueAt(i);
            }
        }
        View content = contentView();
        if (setting == null || content == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float scale = 1f - (1f - setting.scale) * slideOffset;
        float shift = drawerView.getWidth() * slideOffset;
        content.setScaleX(scale);
        content.setScaleY(scale);
        content.setTranslationX(drawerSide == Gravity.LEFT ? shift : -shift);
        content.setElevation(setting.elevation * density * slideOffset);
        contentRadius = setting.radius * density * slideOffset;
        content.setOutlineProvider(roundedOutline);
        content.setClipToOutline(contentRadius > 0);
        content.invalidateOutline();
    }

    /**
     * The one child that is not a drawer.
     */
    private View contentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY) {
                return child;
            }
        }
        return null;
    }

    private static class SideSetting {

        float scale = 1f;
        float elevation;
        float radius;

    }

}
