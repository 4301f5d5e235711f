// Stand-in for the MoPub ad SDK's SdkInitializationListener (see MoPub).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
