/*
 * Sends URLs the WebView shouldn't load itself to other apps. openExternalLink parses the URL as
 * an intent URI and limits it to browsable targets. When the market resource is "T", it blocks a
 * fixed package list. It then either starts a matching app or, for intent: URLs whose app is
 * missing, opens showInstallDialog, which picks a store link based on the market resource ("A",
 * "T" or "N"). IntentBuilder separately builds an Intent for an in-app screen, with window, reload
 * and flag options.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.selmedor.autopush.R;
import com.selmedor.autopush.SettingActivity;

import java.net.URISyntaxException;
import java.util.HashSet;

public abstract class LinkHandler {

    /**
     * OK-only notice, shown when the "T" market can't offer a requested package.
     */
    public static void showUnsupportedStoreDialog(Context context) {
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_name)).setMessage("T store 에서는 지원하지 않습니다.").setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).create().show();
    }

    /**
     * On OK, builds a store link from the market resource. "A" uses the package name; "T" uses the
     * tstoreId query parameter, which two packages replace with fixed ids, and falls back to the
     * unsupported notice when none is found; "N" uses the naverId parameter. For "A" and "N", a
     * missing id means nothing opens.
     */
    private static void showInstallDialog(final Context context, final String packageName, final Uri uri) {
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_name)).setMessage("설치되어 있지 않은 어플리케이션입니다. 설치 페이지로 연결하시겠습니까?").setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            if(context.getString(R.string.market).equals("A")){
                                if(packageName!=null){
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName+"&hl=ko")).setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
                                }
                            }else if(context.getString(R.string.market).equals("T")){
                                String tstoreID = uri.getQueryParameter("tstoreId");//설치마켓센터
                                if ("com.kakao.talk".equals(packageName))//카카오톡
                                    tstoreID = "0000207200/0";
                                else if ("com.kakao.story".equals(packageName))//카카오스토리
                                    tstoreID = "0000280650/0";
                                LogHelper.logMessage("HGD", "URI tstoreID=" + tstoreID);
                                if(tstoreID!=null){
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tstore://PRODUCT_VIEW/"+tstoreID)).setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
                                }else{
                                    showUnsupportedStoreDialog(context);
                                }
                            }else if(context.getString(R.string.market).equals("N")){
                                String naverStoreID = uri.getQueryParameter("naverId");//네이버스토어 ID
                                if(naverStoreID!=null){
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?productNo="+naverStoreID)).setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
                                }
                            }
                        } catch (UnsupportedOperationException e) {
                            LogHelper.logError("HGD",e.getMessage());
                        }
                    }
                }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).create().show();
    }
    public static void openExternalLink(Context context, String url) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            LogHelper.logMessage("HGD", "Bad URI " + url + ": " + e.getMessage());
            e.printStackTrace();
            return;
        }
        // Adding BROWSABLE and clearing component and selector means a page-supplied URI can only
        // reach activities that accept browsable intents, not a named internal component.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        Uri datauri = intent.getData();
        LogHelper.logMessage("HGD", "URI datauri=" + datauri);
        HashSet<String> set = new HashSet<>(); //차단앱리스트
        set.add("com.nextpaper.trendit");
        set.add("com.miclub.mobile.android.web");
        try {
            // Reads the "id" query parameter used by store detail URLs; the block applies only to
            // the "T" market and links under the store's domain.
            String pkgname = datauri == null ? null : datauri.getQueryParameter("id");//설치패키지
            if(pkgname!=null&&url.startsWith("https://play.google.com/")&&context.getString(R.string.market).equals("T")){
                for(String app:set){
                    if(pkgname.equals(app)){
                        showUnsupportedStoreDialog(context);
                        return;
                    }
                }
            }
        }catch (UnsupportedOperationException e){
        }
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            if(url.startsWith("intent:")){
                String pkgname = intent.getPackage();
                if(pkgname==null){
                    return;
                }else{
                    showInstallDialog(context, pkgname,datauri);
                }
            }
        }else{
            LogHelper.logMessage("HGD", "URI is instaslled. loading=" + url);
            if(datauri!=null){
                try {
                    String requestCodeStr = datauri.getQueryParameter("requestCode");
                    if(requestCodeStr!=null){
                        LogHelper.logMessage("HGD", "URI is finded the requestCode. requestCode="+requestCodeStr);
                        // A non-numeric requestCode is logged and the method still returns, so
                        // nothing is launched.
                        try {
                            ((Activity) context).startActivityForResult(intent,Integer.valueOf(requestCodeStr));
                        }catch (NumberFormatException e){
                            LogHelper.logError("HGD",e.getMessage());
                        }
                        return;
                    }
                } catch (UnsupportedOperationException e) {
                    LogHelper.logError("HGD",e.getMessage());
                }
            }
            Intent outsideAppsIntent = new Intent(Intent.ACTION_VIEW, datauri);
            outsideAppsIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            outsideAppsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(outsideAppsIntent);
        }
    }

    /**
     * Builds an Intent to an in-app class. flags = -1 means none were set, and build() then leaves
     * the intent's flags as they are. setFlags2 adds flags through addFlags rather than replacing
     * them.
     */
    public static class IntentBuilder{
        private Intent intent;
        private int flags = -1;
        public IntentBuilder(Context context,Class cls){
            intent  = new Intent(context,cls);
        }
        public IntentBuilder setNewWindow(boolean isNewWindow){
            intent.putExtra("new_window",isNewWindow);
            return this;
        }
        public IntentBuilder setFlags2(int flags){
            this.flags = flags;
            return this;
        }
        /**
         * A null URL puts an empty "reload" extra. If the given activity is SettingActivity, it
         * also posts a restart of SettingActivity with no transition animation. The zero-delay
         * post runs after the current message finishes, and new Handler() needs a Looper on the
         * calling thread.
         */
        public IntentBuilder setReloadUrl(String reloadUrl, Activity activity){
            if(reloadUrl == null){
                intent.putExtra("reload","");
                if(activity!=null&&activity instanceof SettingActivity){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity,SettingActivity.class);
                            activity.overridePendingTransition(0,0);
                            activity.startActivity(intent);
                        }
                    }, 0);
                }
            }else{
                intent.putExtra("reload", reloadUrl);
            }
            return this;
        }
        public Intent build(){
            if(flags!=-1){
                intent.addFlags(flags);
            }
            return intent;
        }
    }
}
