package com.eldatec.libs.gdpr;

/**
 * Called once, when the consent status is known and no question is pending.
 */
public interface OnConsentResolvedCallback {
    void onConsentResolved(GDPRHelper.ConsentStatus status);
}
