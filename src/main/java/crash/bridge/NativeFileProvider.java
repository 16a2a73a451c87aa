package crash.bridge;

import java.io.File;

import n1.b0_2;

/** The files of one native crash session. */
public interface NativeFileProvider {
    File a();

    File b();

    File c();

    b0_2.a_2 d();

    File e();

    File f();

    File g();
}
