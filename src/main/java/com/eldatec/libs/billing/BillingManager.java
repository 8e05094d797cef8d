/*
 * Gives the app one entry point for in-app billing on either a Google or an Amazon provider.
 * BillingManager.init returns a builder that collects the settings and listeners, checks that a
 * listener, analytics and exactly one provider were given, and then builds the provider. The
 * builder wires the provider to a BillingEventsTracker that reports events through a
 * ListenerDispatcher, so every BillingListener receives them. The new manager becomes the static
 * instance returned by getInstance. Every public operation is passed to that provider. The manager
 * also keeps a paying-user flag, stored in SharedPreferences, and adds it to every analytics
 * header.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.amazon.AmazonBillingProvider;
import com.eldatec.libs.billing.operations.ConsumeOperation;
import com.eldatec.libs.billing.tracking.BillingEventsTracker;
import com.eldatec.libs.billing.google.DefaultReceiptVerifier;
import com.eldatec.libs.billing.google.GoogleBilling;
import com.eldatec.libs.billing.google.ReceiptVerifier2;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The main class for setting up support for In App Billing.
 * <p>
 * Contains helper methods to interact with the In App Billing module for Amazon or Google. This is provided in a Singleton for easier access.
 * <p>
 * You set up this class using {@code BillingManager.init(context)}. This method returns a {@link Builder} that allows you to
 * customize the settings for Billing. At the very least, you need to call {@code withAnalytics(analyticsManager)} to provide an {@link AnalyticsManager},
 * {@code withListener()} to provide a listener,
 * and one of {@code withGoogle(publicKey, subscriptions)} or {@code withAmazon()} to set the billing provider.
 * <p>
 * The Builder sets up an instance of BillingManager, that you can retrieve with {@link BillingManager#getInstance()}.
 * <p>
 * Afterwards, you can call {@code updateProductsList()} and {@code updatePurchasesList()} to gather information about the products your application sells and the app's purchases, respectively.
 * <p>
 * Billing events are delivered via a {@link BillingListener}.
 */
public class BillingManager {

    // preference file name and paying user key
    static final String PREFS_NAME = "bm";
    /**
     * Key of the boolean in the "bm" preferences that keeps the paying-user flag between runs.
     */
    static final String KEY_PAYING_USER = "pu";

    /**
     * Set in the constructor, so the manager built most recently replaces any earlier one; stays
     * null until the first build.
     */
    private static BillingManager instance;
    /**
     * Chosen once by Builder.build; each forwarding method checks it for null and then does
     * nothing or returns an empty list or null.
     */
    private final BillingApi billingProvider;
    private final SharedPreferences prefs;
    private final boolean debug;

    /**
     * The same dispatcher is given to the BillingEventsTracker in build, so listeners added later
     * through addListener still receive the provider's events.
     */
    private ListenerDispatcher dispatcher;
    /**
     * In-memory copy of the stored flag, read by isPayingUser and by the analytics header
     * modifier.
     */
    private boolean payingUser;

    /**
     * Sets instance as its last step, so getInstance works even before build has installed the
     * payload builder and the tracker's back reference.
     */
    private BillingManager(Context context,
                           BillingApi billingProvider,
                           @Nullable Boolean payingUserOverride,
                           boolean debug,
                           @NonNull ListenerDispatcher dispatcher) {
        this.billingProvider = billingProvider;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.debug = debug;
        this.dispatcher = dispatcher;
        // No override, so the flag is read from storage and defaults to false on the first run.
        if (payingUserOverride == null) {
            payingUser = prefs.getBoolean(KEY_PAYING_USER, false);
        } else {
            // An override goes through the setter, so it is also stored and becomes the default
            // for later runs that give none.
            setPayingUser(payingUserOverride);
        }
        instance = this;
    }

    /**
     * Adds a listener to the Module. It will be informed of Billing Events.
     *
     * @param listener The module's listener.
     */
    public void addListener(BillingListener listener) {
        // A null listener is logged and ignored; adding a listener already present changes nothing
        // because the dispatcher keeps a set.
        dispatcher.addListener(listener);
    }

    /**
     * Removes a listener from the Module.
     *
     * @param listener The module's listener to remove.
     * @return Returns true if the listener was removed, false otherwise.
     */
    public boolean removeListener(BillingListener listener) {
        // Returns false for null or for a listener that was never added.
        return dispatcher.removeListener(listener);
    }

    /**
     * Verifies the Billing module is configured and ready to make purchases.
     *
     * @return true if billing is available, false otherwise.
     */
    public boolean checkIfBillingIsAvailable() {
        // Returns false without a provider; otherwise the provider's own check decides.
        return billingProvider != null && billingProvider.checkIfBillingIsAvailable();
    }

    /**
     * Starts a purchase for a given Product.
     *
     * @param productName The product to purchase.
     * @param activity    Your current visual representation.
     */
    public void requestPurchase(String productName, Activity activity) {
        if (billingProvider != null) {
            billingProvider.requestPurchase(productName, activity);
        }
    }

    /**
     * Starts a purchase for a given Product.
     *
     * @param productName The product to purchase.
     * @param activity    The current visual representation of your game.
     * @param productType Passed on to the billing provider.
     * @param transactionParams The transaction parameters.
     */
    public void requestPurchase(String productName, Activity activity, String productType, Map<String, String> transactionParams) {
        if (billingProvider != null) {
            billingProvider.requestPurchase(productName, activity, productType, transactionParams);
        }
    }

    /**
     * Marks a product as consumed. This sends a request to the market provider asking to consume the given product.
     *
     * @param productName The product to be consumed.
     */
    public void consumeProduct(String productName) {
        if (billingProvider != null) {
            // Wraps the product name in a ConsumeOperation, which the provider needs; completion
            // arrives later as onConsumeFinished on the listeners.
            ConsumeOperation consumeOperation = new ConsumeOperation(productName);
            billingProvider.consumeProduct(consumeOperation);
        }
    }

    /**
     * Starts a subscription purchase for a given Product.
     *
     * @param productName The product to purchase.
     * @param activity    Your current visual representation.
     */
    public void requestSubscription(String productName, Activity activity) {
        if (billingProvider != null) {
            billingProvider.requestSubscription(productName, activity);
        }
    }

    /**
     * Starts a subscription purchase for a given Product.
     *
     * @param productName The product to purchase.
     * @param activity    The current visual representation of your game.
     * @param productType Passed on to the billing provider.
     * @param transactionParams The transaction parameters.
     * @param oldSkus Passed on to the billing provider. Can be null.
     */
    public void requestSubscription(String productName, Activity activity, String productType, Map<String, String> transactionParams, String[] oldSkus) {
        if (billingProvider != null) {
            billingProvider.requestSubscription(productName, activity, productType, transactionParams, oldSkus);
        }
    }

    /**
     * Starts a subscription purchase for a given Product.
     *
     * @param productName The product to purchase.
     * @param activity    The current visual representation of your game.
     * @param productType Passed on to the billing provider.
     * @param transactionParams The transaction parameters.
     */
    public void requestSubscription(String productName, Activity activity, String productType, Map<String, String> transactionParams) {
        // Forward call to the new method with a null param in `oldSkus`
        requestSubscription(productName, activity, productType, transactionParams, null);
    }

    /**
     * Asks the Market Provider to update the available products.
     */
    public void updateProductsList() {
        if (billingProvider != null) {
            billingProvider.updateProductsList();
        }
    }

    /**
     * Asks the Market Provider to update the active purchases.
     */
    public void updatePurchasesList() {
        if (billingProvider != null) {
            billingProvider.updatePurchasesList();
        }
    }

    /**
     * Retrieves the products information from the Market Provider.
     *
     * @return the products information, or an empty list if billing is unavailable.
     */
    public List<ProductInfo> getProductsList() {
        if (billingProvider != null) {
            return billingProvider.getProductsList();
        }
        // A new list on each call, so callers may change it without affecting later calls.
        return new ArrayList<>();
    }

    /**
     * Retrieves the purchases the user made for the products in this app.
     *
     * @return the purchases the user made, or an empty list if billing is unavailable.
     */
    public List<PurchaseInfo> getPurchases() {
        if (billingProvider != null) {
            return billingProvider.getPurchases();
        }
        return new ArrayList<>();
    }

    /**
     * Retrieves the product information given its SKU
     *
     * @param sku - product SKU
     * @return the product information or {@code null} if billing is unavailable.
     */
    public ProductInfo getProduct(String sku) {
        if (billingProvider != null) {
            return billingProvider.getProduct(sku);
        } else {
            return null;
        }
    }

    /**
     * Passes the Activity result to the provider unchanged; does nothing without a provider.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingProvider != null) {
            billingProvider.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tears down the provider. Any Exception thrown during teardown is caught and dropped, so this
     * call never throws one.
     */
    public void onDestroy() {
        if (billingProvider != null) {
            try {
                billingProvider.onDestroy();
            } catch (Exception e){
                // failures on teardown are ignored
            }
        }
    }

    /**
     * Retrieves the purchase information given its SKU.
     *
     * @param sku the product's SKU
     * @return the purchase information or {@code null} if billing is unavailable.
     */
    public PurchaseInfo getPurchase(String sku) {
        if (billingProvider != null) {
            return billingProvider.getPurchase(sku);
        } else {
            return null;
        }
    }

    /**
     * Allows the application to customize the payload of purchases.
     * <p>
     * This only works if you composed this module with Google as the market provider.
     *
     * @param customPayloadBuilder Builds custom payloads.
     */
    public void setPayloadBuilder(PayloadBuilder customPayloadBuilder) {
        // Only GoogleBilling supports payloads. With Amazon this throws, and because build calls
        // this method, withPayloadBuilder combined with withAmazon makes build throw
        // UnsupportedOperationException.
        if (billingProvider instanceof GoogleBilling) {
            ((GoogleBilling) billingProvider).setPayloadBuilder(customPayloadBuilder);
        } else {
            throw new UnsupportedOperationException("The custom payload feature only works with Google");
        }
    }

    /**
     * Same Google-only rule as the payload builder, but build never calls this; the builder passes
     * the provider straight to the GoogleBilling constructor.
     */
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        if (billingProvider instanceof GoogleBilling) {
            ((GoogleBilling) billingProvider).setCustomPlayerIdProvider(customPlayerIdProvider);
        } else {
            throw new UnsupportedOperationException("The custom player id feature only works with Google");
        }
    }

    /**
     * Checks whether the user has purchased any product in this app.
     *
     * @return true if the user has made purchases in this app.
     */
    public boolean isPayingUser() {
        return payingUser;
    }

    /**
     * Updates if the user has made purchases.
     * This value is persistent, so after each run it will have the value set here.
     *
     * @param payingUser Whether the user has purchased something in this app.
     */
    public void setPayingUser(boolean payingUser) {
        // The field is updated first, so isPayingUser and the next analytics header see the new
        // value at once; apply then writes to storage asynchronously.
        this.payingUser = payingUser;
        prefs.edit().putBoolean(KEY_PAYING_USER, payingUser).apply();
    }

    /**
     * Initializes the Module.
     *
     * @param context The application's context.
     * @return It's receiver {@link Builder}.
     */
    public synchronized static Builder init(Context context) {
        // A second init is only logged; the new builder still works, and its build replaces the
        // existing instance.
        if (instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }
        // Returns the subclass so withReceiptVerifier can be called first in the chain started by
        // init.
        return new ReceiptVerifierBuilder(context);
    }

    /**
     * Retrieves the instance of BillingManager.
     *
     * @return the instance of the BillingManager.
     * @throws IllegalStateException When the method is being called prior to the initialization.
     */
    public static BillingManager getInstance() {
        // Throws until a build has run, because instance is assigned only in the constructor.
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before " +
                    "calling this method. Start by calling BillingManager.init(context).");
        }
        return instance;
    }

    /**
     * The builder class for BillingManager.
     */
    public static class Builder {

        private final Context context;
        /**
         * This flag and googleSelected are mutually exclusive: each provider method throws once
         * the other has been chosen.
         */
        private boolean amazonSelected;
        private boolean googleSelected;
        private boolean debug;

        private List<String> products;
        private String publicKey;
        /**
         * Boxed so that null means withPayingUser was never called, and the stored value is then
         * used.
         */
        private Boolean payingUserOverride;
        private List<String> subscriptions;
        private PayloadBuilder payloadBuilder;
        private CustomPlayerIdProvider customPlayerIdProvider;

        private ListenerDispatcher listenerDispatcher;
        private AnalyticsManager analyticsManager;
        /**
         * Protected so ReceiptVerifierBuilder can set it. withGoogle installs
         * DefaultReceiptVerifier only if it is still null, so a verifier set before withGoogle is
         * kept and one set afterwards replaces the default.
         */
        protected ReceiptVerifier2 receiptVerifierServer;

        public Builder(Context context) {
            // Fails at once on a null context instead of later inside getSharedPreferences.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            this.context = context;
        }

        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            return this;
        }

        /**
         * Adds a new {@link BillingListener} to this Builder.
         *
         * @param listener to be added.
         * @return this builder.
         */
        public Builder withListener(BillingListener listener) {
            // Null listeners are ignored without a log, and the dispatcher is created only for a
            // real listener, so build needs at least one non-null listener.
            if (listener != null) {
                if (listenerDispatcher == null) {
                    listenerDispatcher = new ListenerDispatcher();
                }
                listenerDispatcher.addListener(listener);
            }
            return this;
        }

        /**
         * Sets the products this game sells.
         *
         * @param products A list with the SKUs this game can make transactions for.
         * @return It's receiver {@link Builder}.
         */
        public Builder withProducts(List<String> products) {
            this.products = products;
            return this;
        }

        /**
         * Sets Google specific parameters.
         *
         * @param publicKey     Your Google Console public key.
         * @param subscriptions A list with the SKUs for this game's subscriptions.
         * @return It's receiver {@link Builder}.
         */
        public Builder withGoogle(String publicKey, List<String> subscriptions) {
            // Calling withGoogle twice is allowed; the later key and subscription list replace the
            // earlier ones.
            if (amazonSelected) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
            googleSelected = true;
            this.publicKey = publicKey;
            this.subscriptions = subscriptions;
            if (receiptVerifierServer == null) {
                receiptVerifierServer = new DefaultReceiptVerifier();
            }
            return this;
        }

        /**
         * Sets Amazon specific parameters.
         *
         * @return It's receiver {@link Builder}.
         */
        public Builder withAmazon() {
            if (googleSelected) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
            amazonSelected = true;
            return this;
        }

        /**
         * Overrides whether the user is treated as already having made purchases.
         * If this is not called, the stored value is used.
         * <p>
         * This setting is persistent and can modify the returned value from isPayingUser();
         *
         * @param payingUser Whether the user is treated as a paying user.
         * @return It's receiver {@link Builder}.
         */
        public Builder withPayingUser(boolean payingUser) {
            // Only stored here; the constructor both applies it and writes it to storage.
            this.payingUserOverride = payingUser;
            return this;
        }

        /**
         * Sets the module's debug mode.
         *
         * @param debug {@code TRUE} if in debug mode.
         * @return It's receiver {@link Builder}.
         */
        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * Sets a custom payload builder for the adapter.
         *
         * @param payloadBuilder {@code PayloadBuilder} custom payload builder.
         * @return It's receiver {@link Builder}.
         */
        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        /**
         * Sets a custom player id provider for the adapter.
         * @param customPlayerIdProvider Custom Player Id Provider.
         * @return It's receiver {@link Builder}
         */
        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            this.customPlayerIdProvider = customPlayerIdProvider;
            return this;
        }

        /**
         * Constructs a {@link BillingManager}.
         *
         * @return The built {@link BillingManager}.
         */
        public BillingManager build() {
            // Required parts are checked in a fixed order: listener first, then analytics, and the
            // provider choice only after that.
            if (listenerDispatcher == null) {
                throw new IllegalStateException("BillingListener required. Please call withListener().");
            }
            if (analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");
            }
            // One logger shared by whichever provider is built.
            AnalyticsLogger analyticsLogger = new AnalyticsLogger(analyticsManager);

            BillingApi billingApi;
            // Built before the manager exists. It reports provider events through the dispatcher
            // and gets its manager reference only at the end of build.
            BillingEventsTracker billingEventsTracker = new BillingEventsTracker(context, listenerDispatcher);
            // Exactly one provider flag can be set here, because withGoogle and withAmazon reject
            // each other; with neither set, build throws.
            if (googleSelected) {
                billingApi = new GoogleBilling(context,
                        products,
                        publicKey,
                        analyticsLogger,
                        billingEventsTracker,
                        receiptVerifierServer,
                        subscriptions,
                        AnalyticsInfoRetriever.getFirstInstallId(context),
                        customPlayerIdProvider,
                        debug
                );
            } else if (amazonSelected) {
                billingApi = new AmazonBillingProvider(context,
                        products,
                        analyticsLogger,
                        billingEventsTracker
                );
            } else {
                throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");
            }
            // The constructor also makes this manager the static instance.
            BillingManager manager = new BillingManager(context, billingApi, payingUserOverride, debug, listenerDispatcher);

            // Sets up the custom payload builder
            if (payloadBuilder != null) {
                // Only after construction, because it goes through the manager's Google-only
                // setter.
                manager.setPayloadBuilder(payloadBuilder);
            }

            // Each analytics header asks the manager for the flag when it is written, so a later
            // setPayingUser shows up as "true" or "false" without building again.
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> headerContents) {
                    headerContents.put("is_paying_user", String.valueOf(manager.isPayingUser()));
                }
            });

            // Closes the loop between tracker and manager; the tracker cannot take the manager in
            // its constructor because the manager is created after it.
            billingEventsTracker.setBillingManager(manager);

            return manager;
        }

    }

    /**
     * Returned by init so that withReceiptVerifier is available; the other builder methods return
     * the plain Builder type.
     */
    public static class ReceiptVerifierBuilder extends Builder {
        public ReceiptVerifierBuilder(Context context) {
            super(context);
        }
        /**
         * Sets a module to verify receipts and subscription details.
         *
         * @param receiptVerifierServer verification function
         * @return It's receiver {@link ReceiptVerifierBuilder}.
         */
        public ReceiptVerifierBuilder withReceiptVerifier(ReceiptVerifier2 receiptVerifierServer) {
            // Set directly, so it wins over the default when called after withGoogle.
            this.receiptVerifierServer = receiptVerifierServer;
            return this;
        }
    }

    /**
     * Acts as one BillingListener that repeats every event to all registered listeners. The set
     * drops duplicates, and listeners are called in no defined order.
     */
    private static class ListenerDispatcher implements BillingListener {

        private final Set<BillingListener> listeners;

        private ListenerDispatcher() {
            listeners = new HashSet<>();
        }

        /**
         * Used both by the Builder and by BillingManager.addListener, so all listeners live in
         * this one set.
         */
        private void addListener(BillingListener listener) {
            if (listener == null) {
                Logger.log(this, "Tried to add a null listener");
            } else {
                listeners.add(listener);
            }
        }

        /**
         * Checks membership first so that the boolean can report whether anything was removed.
         */
        private boolean removeListener(BillingListener listener) {
            if (listener == null || !listeners.contains(listener)) {
                return false;
            }
            listeners.remove(listener);
            return true;
        }

        /**
         * Every callback below loops over the set and passes its arguments unchanged to each
         * listener.
         */
        @Override
        public void onProductsUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onBillingStarted(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onBillingStarted(success);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            for (BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchaseInfo, result);
            }
        }

        @Override
        public void onConsumeFinished(String signature, boolean result) {
            for (BillingListener listener : listeners) {
                listener.onConsumeFinished(signature, result);
            }
        }

        @Override
        public void onCancelProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onCancelProduct(sku);
            }
        }

        @Override
        public void onRefundProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onRefundProduct(sku);
            }
        }

        @Override
        public void onException(Exception exception) {
            for (BillingListener listener : listeners) {
                listener.onException(exception);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            for (BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }

    }
}
