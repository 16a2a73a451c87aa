/*
 * Base for screens that use the toolbar layout. onCreate sets that layout, and the helpers look up
 * its title view and content frame by id. findCachedView keeps each view it finds, so repeated
 * lookups skip the view tree. addContentLayout replaces whatever the frame holds with one new
 * view, and the toolbar's home button closes the screen.
 */
package com.selmedor.autopush;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import res.ViewIds;
import app.util.LogHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ToolbarBaseActivity extends AppCompatActivity {
    /**
     * Keyed by view id. Only views that were found are stored, so a lookup that returned null is
     * tried again on the next call.
     */
    public Map viewCache = new LinkedHashMap();

    public View findCachedView(int id) {
        Map cache = this.viewCache;
        View view = (View)cache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                cache.put(id, view);
            }
        }

        return view;
    }

    private final String tag = "ToolbarBaseActivity";

    /**
     * Relies on onCreate having set the layout; before that the lookup returns null and setText
     * throws.
     */
    protected final void setTitleText(String title) {
        ((TextView)this.findCachedView(ViewIds.toolbarTitle)).setText(title);
    }

    public final void addContentLayout(View contentView) {
        // Clearing the frame first keeps it to a single child, so each call swaps the content
        // instead of stacking it.
        if (((FrameLayout)this.findCachedView(ViewIds.contentFrame)).getChildCount() != 0) {
            ((FrameLayout)this.findCachedView(ViewIds.contentFrame)).removeAllViews();
        }

        ((FrameLayout)this.findCachedView(ViewIds.contentFrame)).addView(contentView);
    }

    protected void setupToolbar() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logMessage(tag, ":::::: onCreate");
        setContentView(R.layout.toobar_base_activity);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


}
