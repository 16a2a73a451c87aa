/*
 * Heuristic root check: isRooted returns true as soon as one test hits. The tests run in this
 * order: the test-keys build tag, any of four known su or superuser paths on disk, then a
 * successful exec("su"). The two cheap checks come first, so a process is only spawned when they
 * both miss. Each file and exec error counts as not rooted.
 */
package app.util;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RootDetector {
    protected boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }
    protected boolean hasSuBinaryFile() {
        try {
            List<File> files = new ArrayList<File>();
            files.add(new File("/system/bin/su"));
            files.add(new File("/system/xbin/su"));
            files.add(new File("/system/app/SuperUser.apk"));
            files.add(new File("/data/data/com.noshufou.android.su"));
            for (File file : files) {
                if (file.exists()) {
                    return true;
                }
            }
        }catch (Exception exception){

        }
        return false;
    }
    protected boolean canRunSu() {
        boolean result = false;
        try {
            // Success means only that an su process could start; its exit status isn't checked, so
            // a denied request still counts as rooted.
            Runtime.getRuntime().exec("su");
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
    public boolean isRooted() {
        if(hasTestKeys()){
            return true;
        }else if(hasSuBinaryFile()){
            return true;
        }else if(canRunSu()){
            return true;
        }else {
            return false;
        }
    }
}
