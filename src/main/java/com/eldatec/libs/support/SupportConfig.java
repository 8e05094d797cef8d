package com.eldatec.libs.support;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

/**
 * Where help requests go: the help desk repository and the proxy (URL, user and key) in front of
 * it. Remote config's "TFGCustomerSupport" value merges in: each value it gives replaces this one.
 */
public class SupportConfig implements RemoteConfigCustomDataType<SupportConfig> {

    private String repoName;
    private String proxyUrl;
    private String proxyUser;
    private String proxyKey;

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyKey() {
        return proxyKey;
    }

    public void setProxyKey(String proxyKey) {
        this.proxyKey = proxyKey;
    }

    @Override
    public void mergeData(SupportConfig other) {
        if (other.repoName != null) {
            repoName = other.repoName;
        }
        if (other.proxyUrl != null) {
            proxyUrl = other.proxyUrl;
        }
        if (other.proxyUser != null) {
            proxyUser = other.proxyUser;
        }
        if (other.proxyKey != null) {
            proxyKey = other.proxyKey;
        }
    }

    /** Called once the manager has handed this config to its help manager: records it in the log. */
    public void apply() {
        Logger.log(this, "Support config applied: repo %s at %s", repoName, proxyUrl);
    }

    @Override
    public String toString() {
        return "SupportConfig[repo=" + repoName + ", proxy=" + proxyUrl + ", user=" + proxyUser + "]";
    }
}
