package com.eldatec.libs.support.internal.impl;

import com.eldatec.libs.support.SupportConfig;

/** The config the builder starts from, filled by its withRepoName and proxy settings. */
public class DefaultSupportConfig extends SupportConfig {
}
