/* Part of the stand-in for the C++ game: the natives of CustomerSupportHelper (see Natives). */
package game;

import com.eldatec.bindings.support.CustomerSupportHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

@Implements(CustomerSupportHelper.class)
public class ShadowCustomerSupportHelper {

    private static final String NAME = "CustomerSupportHelper";

    @Implementation
    protected static void onNewIssueReply(int number) {
        Natives.receive(NAME, "onNewIssueReply", number);
    }

    /** The setting game.player.id. */
    @Implementation
    protected static String getUserId() {
        Natives.receive(NAME, "getUserId");
        return System.getProperty("game.player.id", "");
    }

    @Implementation
    protected static void nativeOnTicketExtraDataRequested(Map<String, Object> extraData) {
        Natives.receive(NAME, "nativeOnTicketExtraDataRequested", extraData);
    }
}
