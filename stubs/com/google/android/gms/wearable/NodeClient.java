// Stand-in for the Wearable data layer's NodeClient: one paired watch is always connected.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

public class NodeClient {

    public static final String WATCH_NODE_ID = "watch";

    public Task<List<Node>> getConnectedNodes() {
        return new Task<List<Node>>(Collections.singletonList(new Node(WATCH_NODE_ID)));
    }
}
