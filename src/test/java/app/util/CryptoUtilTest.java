/*
 * Checks that CryptoUtil.decrypt gives back the text CryptoUtil.encrypt was given, here with
 * non-ASCII characters, and that encrypting equal text twice gives different output.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {
    @Test
    public void decryptGivesBackWhatEncryptGave() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Android signs every installed package; Robolectric's package has no signature until given one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2")};
        String cipherText = CryptoUtil.encrypt(context, "user01 홍길동");
        // Unequal cipher texts for equal input show that each encrypt call varies its output, yet
        // decrypt still recovers the text.
        assertNotEquals(cipherText, CryptoUtil.encrypt(context, "user01 홍길동"));
        assertEquals("user01 홍길동", CryptoUtil.decrypt(context, cipherText));
    }
}
