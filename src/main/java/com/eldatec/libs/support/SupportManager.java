/*
 * Holds the single support entry point that sends help requests to a HelpManager and keeps the
 * support configuration in step with remote config. SupportManagerBuilder builds it. The
 * constructor reads the config stored under the "TFGCustomerSupport" key, creates the HelpManager,
 * publishes itself as the static instance and registers a listener. Every remote-config outcome,
 * including failure, reads that key again and passes the result through setConfig, which hands it
 * to the HelpManager and applies it. getInstance only works after a build has run.
 */
package com.eldatec.libs.support;

import android.app.Activity;
import android.content.Context;

import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.eldatec.libs.support.internal.impl.HelpManager;

public class SupportManager {
    /**
     * Set by the constructor, not by init. It stays null until some builder's build() completes,
     * and each new manager replaces the previous one.
     */
    private static SupportManager instance;

    private final AnalyticsManager analyticsManager;
    private final BillingManager billingManager;
    private final SupportMetaDataProvider metaDataProvider;
    private final RemoteConfig remoteConfig;
    private final HelpManager helpManager;
    private final Context context;

    private SupportConfig config;

    /**
     * Package-private, so managers are created only through SupportManagerBuilder after its
     * checks. Every field is assigned and the HelpManager exists before the listener is
     * registered, so any callback that reaches setConfig finds helpManager set.
     */
    SupportManager(Context context, AnalyticsManager analyticsManager, RemoteConfig remoteConfig,
                BillingManager billingManager, SupportMetaDataProvider metaDataProvider,
                PlayerInfo playerInfo, SupportManagerBuilder.NewIssueReplyCallback newIssueReplyCallback) {
        this.context = context;
        this.analyticsManager = analyticsManager;
        this.billingManager = billingManager;
        this.metaDataProvider = metaDataProvider;
        this.remoteConfig = remoteConfig;
        // Reads the value remote config holds for the key, which the builder defined as the
        // default when none existed. The builder's own config object is not passed in directly.
        this.config = remoteConfig.getData("TFGCustomerSupport");
        // The HelpManager is given this manager before the constructor has finished and before
        // instance is published.
        this.helpManager = new HelpManager(this, playerInfo, newIssueReplyCallback);
        TFGTicketUpdateStatus.init(context);

        Logger.log(this, "Initializing support manager");

        SupportManager.instance = this;

        remoteConfig.registerListener(new RemoteConfigListener());
        remoteConfig.onStart();
    }

    public void showHelp(Activity activity, String key) {
        Logger.log(this, "Show help requested at " + key);

        helpManager.showHelp(activity, key);
    }

    public Context getContext() {
        return context;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * Each proxy setter writes to both the HelpManager's gear and the current config object, so
     * the two agree until the next setConfig replaces the config.
     */
    public void setProxyUrl(String url) {
        helpManager.getGear().setInstanceUrl(url);
        config.setProxyUrl(url);
    }

    public void setProxyUser(String user) {
        helpManager.getGear().setUsername(user);
        config.setProxyUser(user);
    }

    public void setProxyKey(String key) {
        helpManager.getGear().setPassword(key);
        config.setProxyKey(key);
    }

    public SupportConfig getConfig() {
        return config;
    }

    /**
     * Order matters: the field is replaced first, then the HelpManager is given the new config,
     * and only then is apply() called on it.
     */
    public void setConfig(SupportConfig config) {
        Logger.log(this, "Updating module configuration: %s", config);
        this.config = config;
        helpManager.updateConfig(config);
        config.apply();
    }

    public SupportMetaDataProvider getMetaDataProvider() {
        return metaDataProvider;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public void clearCachedData() {
        Logger.log(this, "Clearing cached help data");
        helpManager.clearCache();
    }

    /**
     * All four outcomes end in refreshConfig, so a failed or unnecessary update still reads the
     * stored value again and reapplies it.
     */
    private class RemoteConfigListener implements UpdateListener {

        @Override
        public void onUpdateStarted() {
            Logger.log(this, "Remote config verification started");
        }

        @Override
        public void onUpdateFinished() {
            Logger.log(this, "Remote config updated successfully");
            refreshConfig();
        }

        @Override
        public void onUpdateFailed() {
            Logger.log(this, "Remote config failed to update");
            refreshConfig();
        }

        @Override
        public void onUpdateUnnecessary() {
            Logger.log(this, "Remote config update unnecessary");
            refreshConfig();
        }

        private void refreshConfig() {
            SupportConfig config = remoteConfig.getData("TFGCustomerSupport");
            setConfig(config);
        }

    }

    /**
     * A repeated call only logs a warning. It still returns a fresh builder, and that builder's
     * build() will overwrite instance.
     */
    public static SupportManagerBuilder init(Context context) {
        if (instance != null) {
            Logger.log(null, "SupportManager.init is being called more than once.");
        }

        return new SupportManagerBuilder(context);
    }

    /**
     * Throws until some builder's build() has constructed a manager.
     */
    public static SupportManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling SupportManager.init(context).");
        }

        return instance;
    }

}
