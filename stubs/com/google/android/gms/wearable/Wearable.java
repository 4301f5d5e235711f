// Stand-in for the Wearable data layer of Google Play services, which needs a paired watch that
// this machine lacks. It plays one paired watch: see MessageClient.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }
}
