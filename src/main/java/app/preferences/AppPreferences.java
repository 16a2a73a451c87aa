/*
 * Static accessors that keep app settings in four private SharedPreferences files: "default_pref",
 * "push_info", "login_info" and "show_permission_guide". Each setter opens its file, writes one
 * key and saves it with commit(), or with apply() for the app version and biometry user id. Each
 * getter reads that key back and supplies a default when the key is absent. The login cookie is
 * stored as one string and is parsed on demand into a name/value map, which is cached in
 * mLoginInfoCashe. setCookie drops that cache so the next getCookieMap parses the new string, and
 * isLogin consults the cache before the stored string.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.LogHelper;

import java.util.HashMap;

/**
 * Declared abstract and holding only static members, so callers use it through the class and never
 * need an instance.
 */
public abstract class AppPreferences
{
	// Parsed login cookies; dropped whenever the stored cookie is replaced
	static HashMap mLoginInfoCashe = null;

	//DEF_PREF
	public static void setAppVersionForBiometricLogin(Context context, String value) {
		SharedPreferences preferences = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("app_version_for_biometric_login", value);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// unlike the commit() used by most setters here, which blocks until the write finishes.
		editor.apply();
	}
	public static String getAppVersionForBiometricLogin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		// Returns an empty string until a version has been stored.
		return preferences.getString("app_version_for_biometric_login", "");
	}

	//DEF_PREF
	public static void setOpenCameraType(Context context, String type)
	{
		SharedPreferences preferences = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("openCameraType", type);
		// commit() writes synchronously, so a getOpenCameraType call right after sees the new type
		// even if the process dies soon after.
		editor.commit();
	}

	public static String getOpenCameraType(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		return preferences.getString("openCameraType", "");
	}

	//DEF_PREF
	public static void setReloadFlag(Context context, String pageName)
	{
		SharedPreferences preferences = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Holds a single page name; a new call replaces the previous one rather than adding to it.
		editor.putString("reload_flag", pageName);
		editor.commit();
	}

	public static String getReloadFlag(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		// Returns an empty string when no page name has been stored.
		return settings.getString("reload_flag", "");
	}

	public static void setPushCommentNoti(Context context, boolean value)
	{
		// Push settings share the "push_info" file, apart from the push type, which lives in
		// "login_info".
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_comment_noti", value);
		editor.commit();
	}

	public static boolean getPushCommentNoti(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		// Like the other push flags, this reads as false until a value has been stored.
		return preferences.getBoolean("push_comment_noti", false);
	}
	
	public static void setPushId(Context context, String value)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("push_id", value);
		editor.commit();
	}

	public static String getPushId(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getString("push_id", "");
	}
	
	public static void setPushConfirmN(Context context, boolean value)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_confirm_n", value);
		editor.commit();
	}

	public static boolean getPushConfirmN(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getBoolean("push_confirm_n", false);
	}

	public static void setPushEtiquetteStartTime(Context context, String value)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored exactly as given; no time format is checked here, so readers must parse whatever
		// string callers wrote.
		editor.putString("push_etiquette_start_time", value);
		editor.commit();
	}

	public static String getPushEtiquetteStartTime(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getString("push_etiquette_start_time", "");
	}

	public static void setPushEtiquetteEndTime(Context context, String value)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("push_etiquette_end_time", value);
		editor.commit();
	}

	public static String getPushEtiquetteEndTime(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getString("push_etiquette_end_time", "");
	}

	public static void setPushMessageNoti(Context context, boolean value)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_message_noti", value);
		editor.commit();
	}

	public static boolean getPushMessageNoti(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getBoolean("push_message_noti", false);
	}

	public static void setPushEtiquetteUse(Context context, boolean value)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_etiquette_use", value);
		editor.commit();
	}

	public static boolean getPushEtiquetteUse(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getBoolean("push_etiquette_use", false);
	}

	public static void setPushFirstSet(Context context, boolean b)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The flag is read back by getPushFirstSet; both calls must use the same "push_info" key.
		editor.putBoolean("push_first_set", b);
		editor.commit();
	}

	public static boolean getPushFirstSet(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getBoolean("push_first_set", false);
	}

	public static void setPushInitSended(Context context, boolean b)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("push_init_sended", b);
		editor.commit();
	}

	public static boolean getPushInitSended(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("push_info", Context.MODE_PRIVATE);
		return preferences.getBoolean("push_init_sended", false);
	}

	public static void setSaveId(Context context, boolean saveID)
	{
		// Login-related values, including the cookie strings, share the "login_info" file.
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("save_id", saveID);
		editor.commit();
	}

	public static boolean getSaveId(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		return preferences.getBoolean("save_id", false);
	}

	public static void setAutoLogin(Context context, boolean autologin)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autologin", autologin);
		editor.commit();
	}

	public static boolean getAutoLogin(Context context)
	{
		// Logs an event on every call, before reading the flag.
		LogHelper.logEvent("getAutoLogin>>");
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// Defaults to true, unlike the other boolean getters here: auto-login counts as on until
		// setAutoLogin(context, false) has been stored.
		return preferences.getBoolean("autologin", true);
	}

	public static void setId(Context context, String id)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("id", id);
		editor.commit();
	}

	public static String getId(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		return preferences.getString("id", "");
	}

	public static void setPushType(Context context, int type)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("push_type", type);
		editor.commit();
	}

	public static int getPushType(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// -1 marks an unset type.
		int type = preferences.getInt("push_type", -1);
		// Both branches return the same value, so the result is the stored int, or -1 when nothing
		// is stored.
		if (-1 == type) return -1;
		return type;
	}
	
	public static void setMemberSeq(Context context, String member_seq)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("member_seq", member_seq);
		editor.commit();
	}

	public static String getMemberSeq(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		return preferences.getString("member_seq", "");
	}

	public static void setCookie(Context context, String cookie)
	{
        // Clearing the map also empties it for any caller still holding the reference returned
        // earlier by getCookieMap.
        if (null != mLoginInfoCashe)
        {
            mLoginInfoCashe.clear();
        }
        // Nulling the cache before the write makes the next getCookieMap parse the new string, and
        // makes isLogin fall back to the stored cookie.
        mLoginInfoCashe = null;

		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("cookie", cookie);
		editor.commit();
	}

	public static String getCookie(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		return settings.getString("cookie", "");
	}

	public static HashMap getPartnerCookies(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		HashMap partnerCookie = new HashMap();
		// Read under the key "selmedor_cookie", which setPartnerCookie writes.
		String strCookie = settings.getString("selmedor_cookie", "");
		// Logs only whether a cookie is present, masking its value.
		LogHelper.logEvent("exampleshop cookie=" + (strCookie.isEmpty() ? "" : "***"));
		// Entries are separated by "; ", so "a=1; b=2" yields {a=1, b=2}; a later duplicate name
		// overwrites an earlier one.
		String[] entity = strCookie.split("; ");
		for (int i = 0; i < entity.length; i++)
		{
			try
			{
				// An entry with no '=' leaves et with one element, so et[1] throws and the entry
				// is skipped with a warning. An empty cookie therefore logs a warning and yields
				// no entries. For "t=x=y" only "x" is stored.
				String[] et = entity[i].split("\\=");
				partnerCookie.put(et[0], et[1]);
			} catch (Exception e)
			{
				LogHelper.logWarning("DEV", "PREF>getLoginInfo>invalided cookie!!");
			}
		}
		// Returns null rather than an empty map, so callers must check for null.
		return (partnerCookie.size() > 0) ? partnerCookie : null;
	}

	public static void setPartnerCookie(Context context, String cookie)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The partner map is not cached, so no cache needs clearing here; getPartnerCookies
		// re-parses the string on each call.
		editor.putString("selmedor_cookie", cookie);
		editor.commit();
	}

	// Parses the stored login cookie into name/value pairs and caches the result
	public static HashMap getCookieMap(Context context)
	{
		// On a cache hit the same map instance is returned, with no re-read of the stored cookie.
		if (null != mLoginInfoCashe)
		{
			return mLoginInfoCashe;
		}
		HashMap hashCookie = new HashMap();
		String strCookie = getCookie(context);
		LogHelper.logEvent("c=" + (strCookie.isEmpty() ? "" : "***"));
		// Parsing follows the same rules as getPartnerCookies: entries split on "; ", names and
		// values split on '='.
		String[] entity = strCookie.split("; ");
		for (int i = 0; i < entity.length; i++)
		{
			try
			{
				// Entries without '=' throw on et[1] and are skipped after a warning.
				String[] et = entity[i].split("\\=");
				hashCookie.put(et[0], et[1]);
			} catch (Exception e)
			{
				LogHelper.logWarning("DEV", "PREF>getLoginInfo>invalided cookie!!");
			}
		}
		// Only a non-empty result is cached; with no valid entries the method returns null, and
		// each later call parses the stored string again.
		if (hashCookie.size() > 0)
		{
			mLoginInfoCashe = hashCookie;
			return hashCookie;
		} else
		{
			return null;
		}
	}

	public static boolean isLogin(Context context)
	{
		// A cached map means a cookie was parsed since the last setCookie.
		if (null != mLoginInfoCashe)
		{
			LogHelper.logMessage("DEV", "PREF>mLoginInfoCashe true");
			return true;
		}
		else if (!AppPreferences.getCookie(context).equals(""))
		{
			LogHelper.logEvent("PREF>isLogin true");
			return true;
		}
		LogHelper.logMessage("DEV", "PREF>isLogin false");
		return false;
	}

	public static void setShowPermissionGuide(Context context, boolean show)
	{
		// The file and the key share the same name "show_permission_guide".
		SharedPreferences preferences = context.getSharedPreferences("show_permission_guide", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("show_permission_guide", show);
		editor.commit();
	}

	public static boolean getShowPermissionGuide(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("show_permission_guide", Context.MODE_PRIVATE);
		// Reads as false until setShowPermissionGuide has stored a value.
		return settings.getBoolean("show_permission_guide", false);
	}

	public static void setSucceedLoginBefore(Context context, boolean b) {
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Kept in "login_info" beside the cookie, so the same file holds both the login state and
		// this flag.
		editor.putBoolean("succeed_login_before", b);
		editor.commit();
	}

	public static boolean getSucceedLoginBefore(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		return preferences.getBoolean("succeed_login_before", false);
	}

	public static  void setBiometricAuthSuccess(Context context, boolean b) {
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("biometric_auth_success", b);
		editor.commit();
	}

	public static boolean getBiometricAuthSuccess(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// Reads as false until a biometric result has been stored.
		return preferences.getBoolean("biometric_auth_success", false);
	}

	public static void setBiometricLoginEnabled(Context context, boolean b) {
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("biometric_login_enabled", b);
		editor.commit();
	}

	public static boolean getBiometricLoginEnabled(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// Defaults to false, so biometric login stays off until enabled explicitly.
		return preferences.getBoolean("biometric_login_enabled", false);
	}
	public static void setBiometryUserId(Context context, String userId) {
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("biometry_user_id", userId);
		// Saved with apply(), so the disk write is asynchronous, although getBiometryUserId sees
		// the new id at once.
		editor.apply();
	}

	public static String getBiometryUserId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// Returns an empty string when no biometry user id has been stored.
		return preferences.getString("biometry_user_id", "");
	}

}
