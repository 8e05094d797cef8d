/* Part of the stand-in for the C++ game: the natives of AdProvider (see Natives). */
package game;

import com.ralnozo.zqyx.ads.AdProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdProvider.class)
public class ShadowAdProvider {

    @Implementation
    protected void onAdLoadedNative(long nativePointer) {
        Natives.receive("AdProvider", "onAdLoadedNative", nativePointer);
    }

    @Implementation
    protected void onAdPlaySucceedNative(long nativePointer) {
        Natives.receive("AdProvider", "onAdPlaySucceedNative", nativePointer);
    }

    @Implementation
    protected void onAdPlayFailedNative(String error, long nativePointer) {
        Natives.receive("AdProvider", "onAdPlayFailedNative", error, nativePointer);
    }
}
