/*
 * Opens a secondary WebView screen, either for a url extra or as the target of a page's new-window
 * request. When new_window is true, onCreate takes the pending message stored on the AutoApp
 * application object and places this screen's WebView into its transport. It then sends the
 * message, so the requesting page's new window renders here. Back steps through web history before
 * closing, and the app's home address is redirected to HomeActivity.
 */
package com.selmedor.autopush;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import app.util.LogHelper;

public class SubActivity extends BaseActivity
{

	private final String tag = "SubActivity";

	private boolean newWindow = false;

	@Override
	protected void onPageLoading(WebView webView, String url, Bitmap bitmap)
	{
		setNaviShown(true);
	}

	@Override
	protected void onPageLoaded(WebView webView, String url)
	{
	}

	@Override
	protected boolean shouldHandleUrl(WebView webView, String url)
	{
		if(url.equals("https://app.carportal.example/"))
		{
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("url", "https://app.carportal.example/");
			startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	protected void onAgreementChecked()
	{
	}

	@Override
	protected void onPushReceived(Context context, Intent intent)
	{
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture)
	{
	}

	@Override
	public void onBackPressed()
	{
		if(webView.canGoBack())
		{
			webView.goBack();
		} else
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LogHelper.logMessage(tag, ":::::: onCreate");

		super.onCreate(savedInstanceState);

		setupByScreenType(ScreenType.SUB);

		setNaviShown(false);

		if(getIntent().hasExtra("url"))
		{
			// Loads the address straight into the WebView rather than through loadPage.
			webView.loadUrl(getIntent().getStringExtra("url"));
			LogHelper.logMessage("WindowTag", "KEY_URL"+"url");
		}

		if(getIntent().hasExtra("new_window"))
		{
			newWindow = getIntent().getBooleanExtra("new_window", false);
		}

		// The message must already be stored on AutoApp when this screen starts. Any exception in
		// the handover is caught and ignored.
		if(newWindow)
		{
			try
			{
				AutoApp autoApp = (AutoApp) getApplication();
				Message message = autoApp.getNewWindowMessage();
				// hand this activity's WebView to the window that requested it
				((WebView.WebViewTransport) message.obj).setWebView(webView);
				message.sendToTarget();
				LogHelper.logMessage("WindowTag", "message"+message);
			} catch(Exception e)
			{
				e.toString();
			}
		}

	}
}
