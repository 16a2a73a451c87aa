/*
 * Static helpers for an Android app built around a WebView: runtime permission requests, biometric
 * availability and prompting, version comparison for biometric login, cache deletion, WebView
 * screenshots, and an AES key derived from the app's signing certificate. Each permission method
 * returns true when access is already held. Otherwise it starts the system request and returns
 * false, so the caller must finish the work in its permission-result callback, matched by
 * requestCode. authenticateBiometric uses CryptoUtil.decrypt, which in turn uses getSignatureKey,
 * to recover a stored user id before handing it to page script. The class keeps no fields; state
 * is read from AppPreferences and BaseActivity.downloadDir.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.selmedor.autopush.BaseActivity;
import com.selmedor.autopush.R;

import ui.dialog.OneButtonDialog;
import app.preferences.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.Executor;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class AppUtil {

    /**
     * Returns false when no version was saved for biometric login, when the current version can't
     * be read, when the two match, or when either has fewer than three dot-separated parts.
     * Otherwise it returns true when both major and minor are not above the saved ones, and else
     * true only when the current major is at least the saved major. Example: saved 1.2.3 and
     * current 1.2.4 gives 1<=1 and 2<=2, so true; saved 1.2.3 and current 2.0.0 fails 2<=1 and
     * returns 2>=1, true. A non-numeric part makes parseInt throw out of the method.
     */
    public static boolean isAppUpdated(Context context) {
        if (!TextUtils.isEmpty(AppPreferences.getAppVersionForBiometricLogin(context))) {
            String savedAppVersion = AppPreferences.getAppVersionForBiometricLogin(context);
            // Stays empty if the package lookup fails, and the emptiness check below then returns
            // false.
            String curAppVersion = "";
            try {
                curAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(savedAppVersion) && !TextUtils.isEmpty(curAppVersion)) {
                if (savedAppVersion.equals(curAppVersion)) {
                    return false;
                }
                String[] curAppVersionArr = curAppVersion.split("\\.");
                String[] savedAppVersionArr = savedAppVersion.split("\\.");
                // A version like "1.2" would make index 2 out of bounds, so it is rejected before
                // any parsing.
                if (curAppVersionArr.length < 3 || savedAppVersionArr.length < 3) {
                    return false;
                }
                LogHelper.logMessage("checkAppUpdatedForBiometricLogin ::::::: savedAppVersion : ", savedAppVersion);
                LogHelper.logMessage("checkAppUpdatedForBiometricLogin ::::::: curAppVersion : ", curAppVersion);

                if (Integer.parseInt(curAppVersionArr[0]) <= Integer.parseInt(savedAppVersionArr[0])
                        && Integer.parseInt(curAppVersionArr[1]) <= Integer.parseInt(savedAppVersionArr[1])) {
                    if (Integer.parseInt(curAppVersionArr[2]) > Integer.parseInt(savedAppVersionArr[2]) && Integer.parseInt(curAppVersionArr[0]) == Integer.parseInt(savedAppVersionArr[0])) {
                        Integer.parseInt(curAppVersionArr[1]);
                        Integer.parseInt(savedAppVersionArr[1]);
                    }
                    return true;
                }
                return Integer.parseInt(curAppVersionArr[0]) >= Integer.parseInt(savedAppVersionArr[0]);
            }
        }
        return false;
    }
    /**
     * Below API 29, WRITE_EXTERNAL_STORAGE is checked and requested if missing; from API 29 on,
     * the method always returns true without asking.
     */
    public static boolean requestStoragePermission(Activity activity, int requestCode){
        if (Build.VERSION.SDK_INT < 29) {  //Android Q(10) 미만 버전에서는 WRITE_EXTERNAL_STORAGE 권한(저장소 쓰기 권한) 받기

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                //  권한이 없는 경우, 사용자에게 요청
                activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            } else {

                //  권한을 갖고 있다
                return true;

            }
        } else {

            //  Android Q(10) 이후 버전에서는 WRITE_EXTERNAL_STORAGE 권한이 필요 없다
            return true;
        }
    }
    /**
     * Both SDK branches run the same CAMERA check and request through ActivityCompat, so the
     * result doesn't depend on the API level.
     */
    public static boolean requestCameraPermission(Activity activity, int requestCode){
        if (Build.VERSION.SDK_INT < 33) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                //  권한이 없는 경우, 사용자에게 요청
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
                String[] permission = new String[]{Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(activity,permission, requestCode);
                return false;
            } else {

                //  권한을 갖고 있다
                return true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                //  권한이 없는 경우, 사용자에게 요청
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
                String[] permission = new String[]{Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(activity,permission, requestCode);
                return false;
            } else {

                //  권한을 갖고 있다
                return true;
            }
        }
    }
    /**
     * Only ACCESS_FINE_LOCATION is checked and requested; a coarse-only grant still counts as
     * missing and triggers a new request.
     */
    public static boolean requestLocationPermission(Activity activity, int requestCode){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            //  권한이 없는 경우, 사용자에게 요청
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(activity,permission, requestCode);
            return false;
        } else {

            //  권한을 갖고 있다
            return true;
        }
    }
    /**
     * Maps BiometricManager.canAuthenticate() to 0 = usable, 1 = no hardware, 2 = hardware
     * unavailable, 3 = nothing enrolled. Any other status code, or an exception, leaves the value
     * at -1, so callers must treat -1 as not usable.
     */
    public static int getBiometricStatus(Context context) {
        int biometricStatus = -1;
        try {
            switch (BiometricManager.from(context).canAuthenticate()) {

                case BiometricManager.BIOMETRIC_SUCCESS:
                    LogHelper.logMessage("BIOMETRIC_SUCCESS :::::: ", "장치는 생체 인증을 사용할 수 있습니다");
                    biometricStatus = 0;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    LogHelper.logMessage("BIOMETRIC_ERROR_NO_HARDWARE :::::: ", "이 기기에서는 생체 인식 기능을 사용할 수 없습니다");
                    biometricStatus = 1;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    LogHelper.logMessage("BIOMETRIC_ERROR_HW_UNAVAILABLE :::::: ", "현재 기기에서 생체 인식 기능을 사용할 수 없습니다.");
                    biometricStatus = 2;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    LogHelper.logMessage("BIOMETRIC_ERROR_NONE_ENROLLED :::::: ", "사용자가 아직 장치에 생체 인식 자격 증명을 연결하지 않았습니다.");
                    biometricStatus = 3;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return biometricStatus;
    }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get true at
     * once.
     */
    public static boolean requestNotificationPermission(Activity activity, int requestCode){
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
                return false;
            } else {

                //  권한을 갖고 있다
                return true;

            }
        }
    }
    /**
     * Works on the app's data directory, found as the parent of getCacheDir(). It deletes cache,
     * code_cache, files and app_textures entirely, but from app_webview only the GPU cache and the
     * Web Data files, so other WebView storage survives. Entries not listed, such as preferences
     * or databases, are left alone, and lib is skipped. The toast shows even if single deletions
     * fail, because their results are ignored.
     */
    public static void clearAppCache(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            File appDir = new File(cacheDir.getParent());
            if (appDir.exists()) {
                // If listing fails, names is null; the resulting exception is caught below and the
                // toast is not shown.
                String[] names = appDir.list();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals("lib")) {
                        continue;
                    }
                    if (names[i].equals("cache") || names[i].equals("code_cache") || names[i].equals("files")
                            || names[i].equals("app_textures") || names[i].equals("app_webview")) {
                        if (names[i].equals("app_webview")) {
                            deleteRecursive(new File(appDir, "app_webview/GPUCache"));
                            deleteRecursive(new File(appDir, "app_webview/Web Data"));
                            deleteRecursive(new File(appDir, "app_webview/Web Data-journal"));
                        } else
                            deleteRecursive(new File(appDir, names[i]));
                    }
                }
            }
            Toast.makeText(context, R.string.message_toast_delete_cache, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes depth-first, because File.delete removes a directory only when it is empty. It stops
     * at the first child that can't be deleted and returns false, leaving the remaining children
     * in place. For a path that doesn't exist, delete returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++)
                if (!deleteRecursive(new File(fileOrDirectory, children[i])))
                    return false;
        }
        return fileOrDirectory.delete();
    }
    /**
     * Gives every dialog from this class the same AppCompat light alert theme;
     * showPermissionSettingDialog builds on it.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
    }
    // 앱 서명의 SHA-256 해시를 AES 키로 사용
    public static SecretKey getSignatureKey(Context context) {
        SecretKey sk = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] ss = pi.signatures;
            // Only the first signer is used. With no signatures, sk stays null, and any failure
            // also returns null, which makes Cipher.init in CryptoUtil throw.
            if (ss.length > 0) {
                Signature s = ss[0];
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(s.toByteArray());
                // SHA-256 yields 32 bytes, so this is an AES-256 key. The same signing certificate
                // gives the same key on every run, which lets decrypt read values encrypted
                // earlier.
                sk = new SecretKeySpec(md.digest(), "AES");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sk;
    }
    /**
     * True only when the host ends with the fixed service suffix, leading dot included, so the
     * bare apex host fails, and the URL text starts with "http", which covers https too. An empty
     * URL or one with no host returns false.
     */
    public static boolean isServiceUrl(String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        return host != null && host.endsWith(".shop.example") && url.startsWith("http");
    }
    /**
     * Captures the WebView's whole content as a Picture, not just the visible area, and draws it
     * into an ARGB_8888 bitmap. It writes that bitmap as a JPEG to BaseActivity.downloadDir and
     * asks MediaScanner to index the file. Returns true only if every step succeeds; the bitmap is
     * recycled on every path after it is created.
     */
    public static boolean saveWebViewScreenshot(WebView webView, Context context) {
        Bitmap bitmap = null;
        Picture picture = webView.capturePicture();
        try {
            // createBitmap throws for a zero width or height, for example a page that hasn't been
            // laid out yet, and that returns false.
            bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            picture.draw(canvas);
        } catch (Exception e) {
            return false;
        }

        boolean saved = false;
        File folder = new File(BaseActivity.downloadDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The file name is the current epoch milliseconds, so two saves in the same millisecond
        // would target the same file.
        String strFilePath = BaseActivity.downloadDir + "/" + System.currentTimeMillis() + ".jpg";
        File fileCacheItem = new File(strFilePath);
        try {
            fileCacheItem.createNewFile();
            OutputStream out = new FileOutputStream(fileCacheItem);
            // Quality 100 is the highest JPEG setting, so files are as large as JPEG allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            MediaScanner mediaScanner = new MediaScanner(context);
            mediaScanner.startScan(strFilePath);
            out.close();
            bitmap.recycle();
            webView.destroyDrawingCache();
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
            webView.destroyDrawingCache();
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
            webView.destroyDrawingCache();
        }
        return saved;
    }
    /**
     * The int argument is a string resource id used as the message; the title is always the app
     * name. The dialog can't be dismissed by back or outside touch, so the user has to choose. The
     * positive button opens this package's system app-details page, where permissions can be
     * granted after being denied for good.
     */
    public static void showPermissionSettingDialog(Activity activity,int title){
        AlertDialog.Builder alertDialog = createAlertDialogBuilder(activity);
        alertDialog.setTitle(activity.getString(R.string.app_name));
        alertDialog.setMessage(activity.getString(title));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(activity.getString(R.string.app_setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                });
        alertDialog.setNegativeButton(activity.getString(R.string.alert_btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }
    /**
     * The context must be a FragmentActivity; otherwise the cast throws, the exception is caught,
     * and no prompt appears. Callbacks run on the main executor. On success, type 0 marks
     * biometric success in preferences and passes userId to the page's biometryResult function.
     * Type 1 instead decrypts the stored biometry user id and passes that. Lockout errors show an
     * explanatory dialog; other errors and failed matches are only logged, and BiometricPrompt
     * keeps the prompt open after a failed match.
     */
    public static void authenticateBiometric(WebView webView, Context context, String userId, int type) {
        try {
            Executor executor = ContextCompat.getMainExecutor(context);
            BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) context, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    LogHelper.logMessage("onAuthenticationError :::::: errorCode,  errString :::::: ", errorCode + ", " + errString);
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                        OneButtonDialog dialog = new OneButtonDialog(context, "안내",context.getString(R.string.locked_biometric_auth_for_30seconds_message),"확인");
                        dialog.setButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                        OneButtonDialog dialog = new OneButtonDialog(context, "안내", context.getString(R.string.locked_biometric_auth_message), "확인");
                        dialog.setButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    LogHelper.logMessage("::::::", " onAuthenticationFailed");
                }
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    LogHelper.logMessage("::::::", "onAuthenticationSucceeded");
                    try {
                        // userId must be non-empty even for type 1, which sends the decrypted
                        // stored id instead.
                        if (webView != null && !TextUtils.isEmpty(userId)) {
                            if (type == 0) {
                                AppPreferences.setBiometricAuthSuccess(context, true);
                                webView.loadUrl("javascript:biometryResult('" + userId + "', 'true')");
                                LogHelper.logMessage("onAuthenticationSucceeded :::::: userId : ", userId);
                            } else if (type == 1 && !TextUtils.isEmpty(AppPreferences.getBiometryUserId(context))) {
                                // If decryption throws, the catch below swallows it and nothing is
                                // sent to the page.
                                String decrypted_Id = CryptoUtil.decrypt(context, AppPreferences.getBiometryUserId(context));
                                if (!TextUtils.isEmpty(decrypted_Id)) {
                                    webView.loadUrl("javascript:biometryResult('" + decrypted_Id + "', 'true')");
                                }
                                LogHelper.logMessage("onAuthenticationSucceeded :::::: decrypted_Id : ", decrypted_Id);
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
            // Without device-credential fallback, PromptInfo requires negative button text or
            // build() throws. Turning confirmation off lets passive biometrics such as face
            // succeed without an extra tap.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("예시몰 생체 로그인")
                    .setSubtitle("")
                    .setNegativeButtonText("취소")
                    .setConfirmationRequired(false)
                    .build();
            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
