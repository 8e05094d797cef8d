/* Part of the stand-in for the C++ game: the natives of ChannelSdkWrapper (see Natives). */
package game;

import com.ralnozo.channelsdk.cocos.ChannelSdkWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ChannelSdkWrapper.class)
public class ShadowChannelSdkWrapper {

    private static final String NAME = "ChannelSdkWrapper";

    /** The game's login host: the setting game.login.host, which points at the server stand-in. */
    @Implementation
    protected String getNativeRalnozoLoginHost() {
        String host = System.getProperty("game.login.host", "127.0.0.1");
        Natives.receive(NAME, "getNativeRalnozoLoginHost");
        return host;
    }

    @Implementation
    protected void onChannelSdkInitResult(String info) {
        Natives.receive(NAME, "onChannelSdkInitResult", info);
    }

    @Implementation
    protected void onFetchedConsumeAmount(boolean successful, float amount, String info) {
        Natives.receive(NAME, "onFetchedConsumeAmount", successful, amount, info);
    }

    @Implementation
    protected void onLoginFinish(int returnCode) {
        Natives.receive(NAME, "onLoginFinish", returnCode);
    }

    @Implementation
    protected void onRalnozoIdChange() {
        Natives.receive(NAME, "onRalnozoIdChange");
    }

    @Implementation
    protected void onRestartRequest() {
        Natives.receive(NAME, "onRestartRequest");
    }

    @Implementation
    protected void refreshAccountView() {
        Natives.receive(NAME, "refreshAccountView");
    }
}
