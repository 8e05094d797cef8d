/*
 * Collects the context and debug flag, then builds the monitoring manager. If one was already
 * built it returns that instance, so a later debug setting has no effect.
 */
package com.eldatec.libs.monitoring;

import android.content.Context;

public class MonitoringBuilder {

    private Context context;
    private boolean debug;

    MonitoringBuilder(Context context) {
        super();
        this.context = context;
    }

    public MonitoringBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public synchronized Monitoring build() {
        if (Monitoring.instance == null) {
            return new Monitoring(context, debug);
        }

        return Monitoring.instance;
    }
}
