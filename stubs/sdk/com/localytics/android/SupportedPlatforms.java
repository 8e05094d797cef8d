/* Stand-in for the Topaz (Localytics) analytics SDK, an analytics service not rebuilt here: the store platforms it knows. */
package com.localytics.android;

public enum SupportedPlatforms {
    GOOGLE
}
