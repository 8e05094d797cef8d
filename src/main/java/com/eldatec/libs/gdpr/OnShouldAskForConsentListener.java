package com.eldatec.libs.gdpr;

/**
 * Hears every change of the consent status and of whether consent should be asked.
 */
public interface OnShouldAskForConsentListener {
    void shouldAskForConsentUpdated(boolean shouldAsk);

    void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status);
}
