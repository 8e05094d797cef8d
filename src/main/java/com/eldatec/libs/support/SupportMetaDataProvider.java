package com.eldatec.libs.support;

import java.util.Map;

/** Adds the app's data to each ticket that is sent. */
public interface SupportMetaDataProvider {
    void onTicketExtraDataRequested(Map<String, Object> extraData);
}
