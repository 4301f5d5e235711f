/*
 * Bridges the lighter screen and paired Wear OS devices through the Wearable message API. connect
 * must run first: it creates the message and node clients once and registers this object as
 * listener. After that, incoming open and close paths are forwarded to the activity, and
 * sendLockState fans a one-byte state out to each connected node. stopListening removes the
 * listener but keeps the clients, so a later connect reuses them.
 */
package com.zenrarix.lighter;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * The link to the paired watch: sends the lid's lock state (0 open and ready to strike, 1 closed)
 * and hands the watch's open and close messages to MainActivity.setOpenState.
 */
public class WearSync implements MessageClient.OnMessageReceivedListener {

    public static final String PATH_LOCK_STATE = "/lighter/lockstate";
    public static final String PATH_OPEN = "/lighter/open";
    public static final String PATH_CLOSE = "/lighter/close";

    private MainActivity activity;
    private MessageClient messageClient;
    private NodeClient nodeClient;
    /**
     * Tracks registration so that repeated connect or stopListening calls add or remove the
     * listener at most once.
     */
    private boolean listening;

    /**
     * Starts listening to the watch. A second call while listening adds no second listener.
     */
    public void connect(MainActivity activity) {
        this.activity = activity;
        if (messageClient == null) {
            messageClient = Wearable.getMessageClient(activity);
            nodeClient = Wearable.getNodeClient(activity);
        }
        if (!listening) {
            messageClient.addListener(this);
            listening = true;
        }
    }

    public void stopListening() {
        if (listening) {
            messageClient.removeListener(this);
            listening = false;
        }
    }

    /**
     * Does nothing before the first connect, because nodeClient is still null then. The node list
     * arrives asynchronously, so the messages go out after this method returns, and only the low
     * byte of state is sent.
     */
    public void sendLockState(final int state) {
        if (nodeClient == null) {
            return;
        }
        nodeClient.getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                for (Node node : nodes) {
                    messageClient.sendMessage(node.getId(), PATH_LOCK_STATE, new byte[]{(byte) state});
                }
            }
        });
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        if (PATH_OPEN.equals(event.getPath())) {
            activity.setOpenState(true);
        } else if (PATH_CLOSE.equals(event.getPath())) {
            activity.setOpenState(false);
        }
    }
}
