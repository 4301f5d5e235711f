// Stand-in for the MoPub ad SDK's MoPubReward: what a watched rewarded video grants.
package com.mopub.common;

public class MoPubReward {
}
