// Stand-in for the MoPub ad SDK's MoPubRewardedVideos (see com.mopub.common.MoPub): a load
// reports loaded on the main thread; showing plays the video through (started, completed with a
// reward, closed) and uses it up.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {

    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener videoListener) {
        listener = videoListener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded.add(adUnitId);
                if (listener != null) {
                    listener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        if (!loaded.remove(adUnitId) || listener == null) {
            return;
        }
        MoPubRewardedVideoListener viewer = listener;
        viewer.onRewardedVideoStarted(adUnitId);
        viewer.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
        viewer.onRewardedVideoClosed(adUnitId);
    }
}
