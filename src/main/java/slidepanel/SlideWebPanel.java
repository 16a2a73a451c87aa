/*
 * Applies each offset by translating panelView down that many pixels and setting contentFrame's
 * bottom margin from whether the offset is zero.
 */
package slidepanel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selmedor.autopush.LoginActivity;

public class SlideWebPanel extends AbstractSlidePanel {
    private WebView webView;
    private View panelView;
    private Context context;
    private ViewGroup parentView;
    private FrameLayout contentFrame;

    /**
     * context must be an Activity and scrollView must be a WebView; otherwise the casts here and
     * in onOffsetChanged throw ClassCastException.
     */
    public SlideWebPanel(Context context, View panelView, ViewGroup panel, View scrollView, FrameLayout contentFrame) {
        super(context, panel, scrollView);
        this.context = context;
        this.panelView = panelView;
        parentView = panel;
        this.contentFrame = contentFrame;
        this.webView = (WebView) scrollView;
    }

    @Override
    protected void onOffsetChanged(float offset) {
        this.panelView.setTranslationY(offset);
        if(((Activity) context instanceof LoginActivity) ){
            // At offset 0 the frame's bottom margin is the larger of the panel's measured and
            // layout-params heights, e.g. measured 0 and layout 150 gives 150, which leaves room
            // for the panel.
            if (offset == 0.0)
            {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0,0,0,Math.max(this.parentView.getMeasuredHeight(), this.parentView.getLayoutParams().height));
                this.contentFrame.setLayoutParams(params);
            }
            else
            {
                // Any non-zero offset removes the margin, so the frame takes the parent's full
                // height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0,0,0,0);
                this.contentFrame.setLayoutParams(params);
            }
        }else {
            // Outside LoginActivity the offset maps to the same two margin settings.
            if(offset == 0.0)
            {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0,0,0,Math.max(this.parentView.getMeasuredHeight(), this.parentView.getLayoutParams().height));
                this.contentFrame.setLayoutParams(params);
            }
            else
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0,0,0,0);
                this.contentFrame.setLayoutParams(params);
            }
        }
    }

}
