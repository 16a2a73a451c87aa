package com.selmedor.autopush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The parts of a phone that the jobs use and Robolectric leaves out; the tests and AppStart share them. */
public final class Device {
    private static int picks;

    private Device() {
    }

    /** 400 MB free on the device's storage. */
    public static void freeStorage() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** Play services and Play Store installed, signed as the library checks. */
    public static void playServices() throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        known.setAccessible(true);
        bytes.setAccessible(true);
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]))};
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** An app that opens links of this scheme, such as a browser. */
    public static void install(String pkg, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Runs a scheduled job as the system does: takes it off the pending list, binds its service and
     * starts it, handing out the work enqueued for it (an intent for that service).
     */
    public static void runScheduledJob(JobInfo job) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSystemService(JobScheduler.class).cancel(job.getId());
        Service service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                .asSubclass(Service.class)).create().get();
        IBinder engine = service.onBind(new Intent().setComponent(job.getService()));
        LinkedList<JobWorkItem> queue = new LinkedList<>(List.of(new JobWorkItem(new Intent().setComponent(job.getService()))));
        Object callback = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {IJobCallback.class},
                (proxy, method, args) -> method.getName().equals("dequeueWork") ? queue.poll()
                        : method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        Binder callbackBinder = new Binder();
        callbackBinder.attachInterface((IJobCallback) callback, IJobCallback.Stub.DESCRIPTOR);
        IJobService.Stub.asInterface(engine).startJob(new JobParameters(callbackBinder, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null));
    }

    /** The device's media store: records the files it is asked to scan. */
    public static class MediaStoreProvider extends ContentProvider {
        public static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(method + " " + arg);
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The camera, album or file picker that the screen started answers with a file of these bytes:
     * the camera writes it where EXTRA_OUTPUT points, a picker hands back its address.
     */
    public static void pick(Activity screen, IntentForResult request, byte[] bytes) throws Exception {
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = null;
        if (output != null) {
            try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
                out.write(bytes);
            }
        } else {
            Uri picked = Uri.parse("content://media/external/images/media/" + ++picks);
            shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
            data = new Intent().setData(picked);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
    }
}
