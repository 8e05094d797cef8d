/* Part of the stand-in for the C++ game: the natives of the bindings' CoreActivity (see Natives). */
package game;

import com.eldatec.bindings.core.CoreActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CoreActivity.class)
public class ShadowCoreActivity extends ShadowActivity {

    @Implementation
    protected void notifyLoginInfoChanged(String uid, String accountName, String sessionId, String avatarUrl, String realNameState, String age) {
        Natives.receive("CoreActivity", "notifyLoginInfoChanged", uid, accountName, sessionId, avatarUrl, realNameState, age);
    }
}
