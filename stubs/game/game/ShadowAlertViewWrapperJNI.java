/* Part of the stand-in for the C++ game: the natives of AlertViewWrapperJNI (see Natives). */
package game;

import com.eldatec.libs.jni.AlertViewWrapperJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlertViewWrapperJNI.class)
public class ShadowAlertViewWrapperJNI {

    @Implementation
    protected static void dismissed(String alertId, int index) {
        Natives.receive("AlertViewWrapperJNI", "dismissed", alertId, index);
    }
}
