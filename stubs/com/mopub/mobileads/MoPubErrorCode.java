// Stand-in for the MoPub ad SDK's MoPubErrorCode (see com.mopub.common.MoPub).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    UNSPECIFIED
}
