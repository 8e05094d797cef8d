/*
 * Collects the collaborators and support settings that SupportManager needs, checks them in
 * build() and constructs the manager. It starts from a DefaultSupportConfig. The repo name and
 * proxy setters write into whichever config object is current at the time, so withConfig must come
 * before them or it discards their values. build() registers that config as remote config's
 * default for the "TFGCustomerSupport" key, and the manager later reads its config back from
 * remote config under that key.
 */
package com.eldatec.libs.support;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.support.internal.impl.DefaultSupportConfig;

public class SupportManagerBuilder {
    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private BillingManager billingManager;
    private SupportMetaDataProvider metaDataProvider;
    private SupportConfig config;
    private NewIssueReplyCallback newIssueReplyCallback;
    private PlayerInfo playerInfo;

    private Context context;

    SupportManagerBuilder(Context context) {
        // Only the application context is kept, because the resulting manager is held in a static
        // field for as long as the process runs.
        this.context = context.getApplicationContext();

        // A starting object, so that withRepoName and the proxy setters have something to write
        // into when withConfig is never called.
        config = new DefaultSupportConfig();
    }

    public SupportManagerBuilder withNewIssueReplyCallback(NewIssueReplyCallback callback) {
        newIssueReplyCallback = callback;

        return this;
    }

    public SupportManagerBuilder withAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;

        return this;
    }

    public SupportManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;

        return this;
    }

    public SupportManagerBuilder withBilling(BillingManager billingManager) {
        this.billingManager = billingManager;

        return this;
    }

    public SupportManagerBuilder withMetaDataProvider(SupportMetaDataProvider provider) {
        metaDataProvider = provider;

        return this;
    }

    public SupportManagerBuilder withConfig(SupportConfig config) {
        this.config = config;

        return this;
    }

    /**
     * Writes into the current config object. A later withConfig replaces that object and loses
     * this value, and after withConfig(null) this call throws NullPointerException.
     */
    public SupportManagerBuilder withRepoName(String repoName) {
        config.setRepoName(repoName);

        return this;
    }

    public SupportManagerBuilder withProxyUrl(String proxyUrl) {
        config.setProxyUrl(proxyUrl);

        return this;
    }

    public SupportManagerBuilder withProxyUser(String proxyUser) {
        config.setProxyUser(proxyUser);

        return this;
    }

    public SupportManagerBuilder withProxyKey(String proxyKey) {
        config.setProxyKey(proxyKey);

        return this;
    }

    public SupportManagerBuilder withPlayerInfo(PlayerInfo playerInfo) {
        this.playerInfo = playerInfo;

        return this;
    }

    /**
     * Checks run in the order shown, and the first missing value throws. Billing, the metadata
     * provider and the reply callback are never checked and may reach the manager as null; the
     * proxy URL is not checked either.
     */
    public SupportManager build() {
        // Require analytics
        if (analyticsManager == null) {
            throw new IllegalStateException("AnalyticsManager is required. Please call withAnalytics() before build().");
        // Require remoteConfig
        } else if (remoteConfig == null) {
            throw new IllegalStateException("RemoteConfig is required. Please call withRemoteConfig() before build().");
        } else if (config == null) {
            throw new IllegalStateException("SupportConfig is required. Please call withConfig() before build().");
        } else if (playerInfo == null) {
            throw new IllegalStateException("PlayerInfo is required. Please call withPlayerInfo() before build().");
        } else if (TextUtils.isEmpty(config.getRepoName())) {
            throw new IllegalStateException("Repository name is required. Please call withRepoName() before build().");
        } else if (TextUtils.isEmpty(config.getProxyUser())) {
            throw new IllegalStateException("Proxy user is required. Please call withProxyUser() before build().");
        } else if (TextUtils.isEmpty(config.getProxyKey())) {
            throw new IllegalStateException("Proxy key is required. Please call withProxyKey() before build().");
        }

        // Set default config
        if (!remoteConfig.hasDefaultValue("TFGCustomerSupport")) {
            remoteConfig.defineDefaultValue("TFGCustomerSupport", config);
        }

        // The validated config is not passed here; the manager reads its config from remoteConfig
        // instead.
        return new SupportManager(context, analyticsManager, remoteConfig, billingManager, metaDataProvider, playerInfo, newIssueReplyCallback);
    }

    /**
     * Passed through SupportManager to its HelpManager. It is null when withNewIssueReplyCallback
     * was never called.
     */
    public interface NewIssueReplyCallback {
        public void onFoundTicketsWithUnseenUpdates(int numberOfTickets);
    }

}
