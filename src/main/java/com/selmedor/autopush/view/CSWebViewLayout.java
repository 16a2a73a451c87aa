/*
 * A RelativeLayout that exposes the WebView inflated inside it and, on each global layout, tells a
 * registered listener when the soft keyboard appears or disappears. It subtracts the heights of
 * the children of a group three parents up from the root view's height. Any remainder over 100dp
 * is treated as the keyboard.
 */
package com.selmedor.autopush.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.selmedor.autopush.R;

public class CSWebViewLayout extends RelativeLayout implements View.OnClickListener {

	OnSizeChangedListener listener = null;

	WebView webView;
	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

        // Looked up only once inflation finishes, so getWebView returns null before that.
        webView = (WebView)findViewById(R.id.WV_webview);


	}

	public WebView getWebView() {
		return this.webView;
	}
	

	@Override
	public void onClick(View v) {

	}

	public CSWebViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Height not taken by the decor's children is treated as the soft keyboard
				ViewGroup decorView = (ViewGroup) CSWebViewLayout.this.getParent().getParent().getParent();

				int decorHeight = CSWebViewLayout.this.getRootView().getHeight();
				for (int i = 0; i < decorView.getChildCount(); i++) {
					decorHeight -= decorView.getChildAt(i).getHeight();
				}

				// For example, at a density of 3, 100dp is 300px, so a 900px remainder reports
				// shown and 0px reports hidden.
				if (decorHeight > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, CSWebViewLayout.this.getResources().getDisplayMetrics())) {
					// keyboardVisible changes only when a listener exists, so each transition is
					// reported once. Any state seen before a listener is set is not recorded.
					if (listener != null && !keyboardVisible) {
						listener.onKeyboardShown();
						keyboardVisible = true;
					}
				} else {
					if (listener != null && keyboardVisible) {
						listener.onKeyboardHidden();
						keyboardVisible = false;
					}
				}

			}
		});

	}

	private boolean keyboardVisible = false;

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.listener = listener;
	}

	public interface OnSizeChangedListener {
		void onKeyboardShown();
		void onKeyboardHidden();
	}

}
