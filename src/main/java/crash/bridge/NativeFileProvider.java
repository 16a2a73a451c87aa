package crash.bridge;

import java.io.File;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

/** The files of one native crash session. */
public interface NativeFileProvider {
    File a();

    File b();

    File c();

    CrashlyticsReport.ApplicationExitInfo getApplicationExitInfo();

    File e();

    File f();

    File g();
}
