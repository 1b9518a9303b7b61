package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Stand-in for the uni-app host's module base. The host sets mUniSDKInstance on each module that
 * it creates.
 */
public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
