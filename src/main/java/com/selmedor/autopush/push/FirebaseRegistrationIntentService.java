/*
 * Fetches the Firebase messaging token on the service's worker thread, reports it to the server,
 * saves it and passes it to the web layer, then announces completion with a local broadcast. On
 * the first successful run after the first-set flag is on, it sends a device-set request and marks
 * the initial send done. Later runs send a refresh only when a previously stored token differs
 * from the new one. The "gcmRegistrationComplete" broadcast goes out on every run, with a null
 * token extra when the fetch throws.
 */
package com.selmedor.autopush.push;

import android.app.IntentService;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import app.network.NetworkManager;
import app.preferences.AppPreferences;
import app.util.LogHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FirebaseRegistrationIntentService extends IntentService {

	private static final String TAG = "FCMRegIntentService";
	
	public FirebaseRegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String deviceToken = null;

		try {
			Task<String> token = FirebaseMessaging.getInstance().getToken();
			// Tasks.await blocks until the token task finishes and throws if it fails, so
			// deviceToken stays null and control jumps to the catch.
			deviceToken = Tasks.await(token);
			LogHelper.logMessage(TAG, "token : " + deviceToken);
			
			if (deviceToken != null && !deviceToken.equals("")) {

				// Push type 1 sends "W", and 0 and -1 send "w". Any other type sends nothing but
				// still marks the initial send done, so later runs take the refresh branch for as
				// long as that flag stays set.
				if (AppPreferences.getPushFirstSet(this) == true && AppPreferences.getPushInitSended(this) == false) {
					if (AppPreferences.getPushType(this) == 1) {
						NetworkManager.getInstance().requestPushDeviceSet(this, deviceToken, "W");
						LogHelper.logError(TAG, "NM>GCM onRegistered:PUSH_RA_TYPE enable");
					} else if (AppPreferences.getPushType(this) == 0) {
						NetworkManager.getInstance().requestPushDeviceSet(this, deviceToken, "w");
						LogHelper.logError(TAG, "NM>GCM onRegistered:PUSH_Ra_TYPE disable");
					} else if (AppPreferences.getPushType(this) == -1) {
						NetworkManager.getInstance().requestPushDeviceSet(this, deviceToken, "w");
						LogHelper.logError(TAG, "NM>GCM onRegistered:PUSH_ra_TYPE disable");
					}
					AppPreferences.setPushInitSended(this, true);

				} else {
					String beforeDeviceToken = AppPreferences.getPushId(this);
					if (!"".equals(beforeDeviceToken) && !beforeDeviceToken.equals(deviceToken)) {
						NetworkManager.getInstance().requestDeviceRefresh(this, beforeDeviceToken, deviceToken);
					}
				}

				// Saved after the comparison above, so the next run compares against this token.
				AppPreferences.setPushId(this, deviceToken);
				CookieManager.getInstance().setCookie("m.autoshop.example", "dasysMobileInfo=" + deviceToken);

				LogHelper.logError(TAG, "onRegistered!! " + deviceToken);
			} else {
				// An empty token clears the stored id, so the next refresh check finds no previous
				// token.
				AppPreferences.setPushId(this, "");
			}

		} catch (Exception e) {
			// Failures are only printed, and the broadcast below is still sent.
			e.printStackTrace();
		}

		Intent registrationComplete = new Intent("gcmRegistrationComplete");
		registrationComplete.putExtra("token", deviceToken);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

	}


}
