/* Stand-in for Google Play services' one-off task: the service to start and the task's tag. */
package com.google.android.gms.gcm;

import android.app.Service;

public class OneoffTask {

    final Class<? extends Service> service;
    final String tag;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
    }

    public static class Builder {
        private Class<? extends Service> service;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The stand-in runs tasks at once. */
        public Builder setExecutionWindow(long startSeconds, long endSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
