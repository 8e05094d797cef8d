/*
 * Sets up the support library and feeds it data gathered on the Java side. finishInit initializes
 * PlayerInfo first, because the builder later reads PlayerInfo.getInstance(). It then wires
 * analytics, remote config, billing and two callbacks into SupportManager. Pairs collected through
 * addExtraDataEntry are copied into each ticket's extra data, and the number of tickets with
 * unseen updates is passed to the native onNewIssueReply. showHelp opens help on the current
 * CoreActivity and needs finishInit to have run.
 */
package com.eldatec.bindings.support;

import com.eldatec.bindings.core.CoreActivity;
import com.eldatec.bindings.iap.IAPHelper;
import com.eldatec.bindings.remoteconfig.RemoteConfigHelper;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportManagerBuilder;
import com.eldatec.libs.support.SupportMetaDataProvider;

import java.util.HashMap;
import java.util.Map;

public class CustomerSupportHelper {

    /**
     * Never cleared here, and a repeated key replaces the earlier value; the map is read when a
     * ticket asks for it, so entries added after init still reach later tickets.
     */
    private static Map<String, String> sExtraData = new HashMap<>();

    public static native void onNewIssueReply(int number);
    public static native String getUserId();
    public static native void nativeOnTicketExtraDataRequested(Map<String, Object> extraData);



    private static void finishInit(String repoName, String originKey, String accountName) {
        PlayerInfo.init(CoreActivity.getContext()).setId(getUserId());
        // AnalyticsManager.getInstance() throws until analytics has been initialized, so this call
        // depends on that setup having happened earlier.
        SupportManager.init(CoreActivity.getContext())
                .withAnalytics(AnalyticsManager.getInstance())
                .withRemoteConfig(RemoteConfigHelper.getRemoteConfig())
                .withBilling(IAPHelper.getBillingManager())
                .withRepoName(repoName)
                .withProxyUser("YOUR_PROXY_USER")
	            .withProxyKey("YOUR_PROXY_KEY")
	            .withProxyUrl(System.getProperty("support.proxy.url", "https://help-relay.example"))
                .withMetaDataProvider(new SupportMetaDataProvider() {
                    @Override
                    public void onTicketExtraDataRequested(Map<String, Object> extraData) {
                        // Runs on every ticket request and copies whatever entries exist at that
                        // moment; the String values go into the Object-valued map unchanged.
                        extraData.putAll(sExtraData);
                    }
                })
                .withNewIssueReplyCallback(new SupportManagerBuilder.NewIssueReplyCallback() {
                    @Override
                    public void onFoundTicketsWithUnseenUpdates(int unseenCount) {
                        // Forwards the library's unseen-ticket count straight to native code,
                        // including zero if the library reports it.
                        onNewIssueReply(unseenCount);
                    }
                })
                .withPlayerInfo(PlayerInfo.getInstance())
                .build();
    }

    private static void addExtraDataEntry(String key, String value) {
        sExtraData.put(key, value);
    }

    private static void showHelp(String entryPointName) {
        SupportManager.getInstance().showHelp(CoreActivity.getInstance(), entryPointName);
    }
}
