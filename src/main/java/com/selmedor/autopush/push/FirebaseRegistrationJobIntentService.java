/*
 * Runs the same token registration as a JobIntentService work item, but the server requests, the
 * stored push id and the cookie are handled in a completion listener on the token task instead of
 * on the worker thread. onHandleWork blocks on that same task. addOnCompleteListener returns the
 * task itself, so the awaited value is the token sent in the "gcmRegistrationComplete" broadcast.
 * The first registration sends a device-set request chosen by push type and marks the initial send
 * done. Later tokens trigger a refresh only when a stored, non-empty and different token exists.
 */
package com.selmedor.autopush.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import app.network.NetworkManager;
import app.preferences.AppPreferences;
import app.util.LogHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FirebaseRegistrationJobIntentService extends JobIntentService {

	private static final String TAG = "FirebaseRegistrationJobIntentService";
	/**
	 * This starts empty and only the listener writes it, on the main thread.
	 */
	private String token = "";

	public FirebaseRegistrationJobIntentService() {
		super();
	}

	/**
	 * Every enqueue uses job id 1211, since JobIntentService expects one fixed id for each service
	 * class.
	 */
	public static void enqueue(Context context, Intent work) {
		enqueueWork(context, FirebaseRegistrationJobIntentService.class, 1211, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String deviceToken = "";

		try {

			// The listener is added without an executor, so it runs on the main thread while this
			// worker thread waits in Tasks.await. A failed task makes await throw, which leaves
			// deviceToken as "".
			deviceToken = Tasks.await(FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					// On failure the listener only logs, and nothing stored is changed.
					if (!task.isSuccessful()) {
						Log.w(TAG, "Fetching FCM registration token failed", task.getException());
						return;
					}

					// A null or empty result skips all updates, leaving the previous push id and
					// cookie in place.
					if (!TextUtils.isEmpty(task.getResult())) {
						token = task.getResult();
						LogHelper.logMessage(TAG, "deviceToken : " + token);

						if (token == null || token.equals("")) {
							AppPreferences.setPushId(FirebaseRegistrationJobIntentService.this, "");
							return;
						}

						// Type 1 sends "W", and 0 and -1 send "w". Any other type sends nothing
						// but still sets the init flag, so later tokens go to the refresh branch.
						if (AppPreferences.getPushFirstSet(FirebaseRegistrationJobIntentService.this) == true && AppPreferences.getPushInitSended(FirebaseRegistrationJobIntentService.this) == false) {
							if (AppPreferences.getPushType(FirebaseRegistrationJobIntentService.this) == 1) {
								NetworkManager.getInstance().requestPushDeviceSet(FirebaseRegistrationJobIntentService.this, token, "W");
								LogHelper.logError(TAG, "NM>GCM onRegistered:PUSH_RA_TYPE enable");
							} else if (AppPreferences.getPushType(FirebaseRegistrationJobIntentService.this) == 0) {
								NetworkManager.getInstance().requestPushDeviceSet(FirebaseRegistrationJobIntentService.this, token, "w");
								LogHelper.logError(TAG, "NM>GCM onRegistered:PUSH_Ra_TYPE disable");
							} else if (AppPreferences.getPushType(FirebaseRegistrationJobIntentService.this) == -1) {
								NetworkManager.getInstance().requestPushDeviceSet(FirebaseRegistrationJobIntentService.this, token, "w");
								LogHelper.logError(TAG, "NM>GCM onRegistered:PUSH_ra_TYPE disable");
							}
							AppPreferences.setPushInitSended(FirebaseRegistrationJobIntentService.this, true);

						} else {
							String beforeDeviceToken = AppPreferences.getPushId(FirebaseRegistrationJobIntentService.this);
							// For example, a stored "abc" and a new "xyz" send a refresh from abc
							// to xyz. An empty stored id, as before any registration, sends
							// nothing.
							if (!"".equals(beforeDeviceToken) && !beforeDeviceToken.equals(token)) {
								NetworkManager.getInstance().requestDeviceRefresh(FirebaseRegistrationJobIntentService.this, beforeDeviceToken, token);
							}
						}

						// Saved after the comparison, so the next refresh check compares against
						// this token.
						AppPreferences.setPushId(FirebaseRegistrationJobIntentService.this, token);
						CookieManager.getInstance().setCookie("m.autoshop.example", "dasysMobileInfo=" + token);

						LogHelper.logError(TAG, "onRegistered!! " + token);
					}
				}
			}));
		} catch (Exception e) {
			// Exceptions are only printed, and the broadcast below still goes out.
			e.printStackTrace();
		}

		// Sent once the token task has completed, so it reaches the main thread after the
		// listener. The token extra stays "" when the fetch failed.
		Intent registrationComplete = new Intent("gcmRegistrationComplete");
		registrationComplete.putExtra("token", deviceToken);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

	}
}
