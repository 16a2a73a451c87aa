/*
 * Shows one web page in a popup-style screen, chosen by the intent's url extra. onCreate does one
 * of three things: captures a screenshot of a service page, hands login pages to LoginActivity
 * with request code 2000, or loads the url itself (about:blank when none is given).
 * shouldHandleUrl sends the app's home address to HomeActivity. onResume reloads the page when
 * LoginActivity has set the shared reload flag to Y, then clears the flag so the reload happens
 * once. onAgreementChecked shows the push consent dialog under the same rules as the login screen.
 */
package com.selmedor.autopush;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import app.preferences.AppPreferences;
import app.response.AppUpdateResponse;
import app.response.Response;
import app.network.NetworkManager;
import app.util.AppUtil;
import app.util.LogHelper;

import ui.dialog.AgreeDialog;

public class PopupActivity extends BaseActivity
{
	private final String tag = "PopupActivity";
	private AgreeDialog agreeDialog;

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
		// Only an exact match with the home address is redirected; every other address returns
		// false.
		if(url.equals("https://app.carportal.example/"))
		{
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP brings an existing HomeActivity forward and closes the screens above it.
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
		// 푸시 수신여부 선택창
		if(isTopActivity("com.selmedor.autopush.PopupActivity") == false)
		{
			return;
		}

		// Reached only with this screen on top. The server check and the dialog rules below match
		// LoginActivity's.
		String pushId = AppPreferences.getPushId(PopupActivity.this);

		NetworkManager nm = NetworkManager.getInstance();
		nm.requestAppUpdateCheck(getApplicationContext(), pushId, new NetworkManager.ResponseListener()
		{
			@Override
			public void onSuccess(int reqUrl, Response response)
			{
				AppUpdateResponse appUpdateResponse = (AppUpdateResponse) response;
				// A server Y flag or an already recorded local choice ends here without showing a
				// dialog.
				if("Y".equals(appUpdateResponse.getPushAgreeFlag()) || AppPreferences.getPushConfirmN(PopupActivity.this) != false)
				{
					return;
				}

				agreeDialog = AgreeDialog.getInstance();
				if(agreeDialog.isVisible() == false)
				{
					agreeDialog.setCancelable(false);
					agreeDialog.setListener(new AgreeDialog.AgreeListener()
					{
						@Override
						public void onAgree()
						{
							AppPreferences.setPushFirstSet(PopupActivity.this, true);
							AppPreferences.setPushConfirmN(PopupActivity.this, true);
							AppPreferences.setPushType(PopupActivity.this, 1);
							String pushId = AppPreferences.getPushId(PopupActivity.this);
							if(pushId != null && pushId.equals("") == false)
							{
								AppPreferences.setPushInitSended(PopupActivity.this, true);
								NetworkManager.getInstance().requestPushDeviceSet(PopupActivity.this, pushId, "W");
							}
						}

						@Override
						public void onNotAgree()
						{
							AppPreferences.setPushFirstSet(PopupActivity.this, true);
							AppPreferences.setPushConfirmN(PopupActivity.this, true);
							AppPreferences.setPushType(PopupActivity.this, 0);
							String pushId = AppPreferences.getPushId(PopupActivity.this);
							if(pushId != null && pushId.equals("") == false)
							{
								AppPreferences.setPushInitSended(PopupActivity.this, true);
								NetworkManager.getInstance().requestPushDeviceSet(PopupActivity.this, pushId, "w");
							}
						}
					});
					getFragmentManager().beginTransaction().add(agreeDialog, "push_agree").commitAllowingStateLoss();
				}
			}

			@Override
			public void onFailure(int reqUrl, Response response)
			{
			}

			@Override
			public void onTimeout(int reqUrl)
			{
			}
		});

	}

	@Override
	protected void onPushReceived(Context context, Intent intent)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LogHelper.logMessage(tag, ":::::: onCreate");

		super.onCreate(savedInstanceState);

		setupByScreenType(ScreenType.POPUP);

		setNaviShown(false);

		setLeftMenuVisible(false);
		LogHelper.logMessage("DebugTag","popup");
		// Capture mode always returns early. Only a service url is loaded. After 1000 ms the
		// WebView is saved as an image and the page's imageSaveMassage function is called.
		if(getIntent().hasExtra("webview_capture"))
		{
			try
			{
				if(AppUtil.isServiceUrl(getIntent().getStringExtra("url")))
				{
					loadPage(getIntent().getStringExtra("url"));

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								AppUtil.saveWebViewScreenshot(webView, getApplicationContext());

								// The zero delay posts the JavaScript call to run after the
								// current message, once the save call has returned.
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										loadPage("javascript:imageSaveMassage()");
									}
								}, 0L);
							} catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}, 1000L);
				}
			} catch(Exception e)
			{
				e.printStackTrace();
			}

			return;
		}

		String url = getIntent().getStringExtra("url");

		if(url != null)
		{
			Uri uri = Uri.parse(url);
			String title = null;
			try
			{
				// getQueryParameter throws on a non-hierarchical address such as a mailto: one;
				// both catches leave title null.
				title = uri.getQueryParameter("title");
			} catch(UnsupportedOperationException e)
			{

			} catch(NullPointerException ne)
			{

			}

			// Login pages open in LoginActivity with subType intentLogin, which makes it close
			// itself after a successful login.
			if(url.startsWith("https://login.carportal.example/login"))
			{
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("type", "login");
				intent.putExtra("url", url);
				intent.putExtra("subType", "intentLogin");
				startActivityForResult(intent, 2000);
			}
			else
			{
				loadPage(url);
			}
		} else
		{
			loadPage("about:blank");
		}
	}

	@Override
	protected void onResume()
	{
		// Reloads once per Y flag and clears the flag before the superclass's onResume runs.
		if(!TextUtils.isEmpty(AppPreferences.getReloadFlag(this)) && AppPreferences.getReloadFlag(this).equals("Y"))
		{
			reloadPage();
			AppPreferences.setReloadFlag(this, "");
		}
		super.onResume();
	}
}
