// Stand-in for the Wearable data layer's MessageClient. The paired watch it plays keeps every
// message sent to it (sentToWatch), and deliverFromWatch hands a message from the watch to the
// registered listeners, as the watch would.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class MessageClient {

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent event);
    }

    private static final List<OnMessageReceivedListener> listeners = new ArrayList<>();
    private static final List<MessageEvent> sentToWatch = new ArrayList<>();
    private static int nextRequestId = 1;

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        return new Task<Void>(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        synchronized (listeners) {
            return new Task<Boolean>(listeners.remove(listener));
        }
    }

    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        synchronized (sentToWatch) {
            if (NodeClient.WATCH_NODE_ID.equals(nodeId)) {
                sentToWatch.add(new MessageEvent(path, data));
            }
            return new Task<Integer>(nextRequestId++);
        }
    }

    /** The messages the watch has received, oldest first. */
    public static List<MessageEvent> sentToWatch() {
        synchronized (sentToWatch) {
            return new ArrayList<>(sentToWatch);
        }
    }

    /** The watch sends a message to the phone's listeners. */
    public static void deliverFromWatch(String path, byte[] data) {
        List<OnMessageReceivedListener> current;
        synchronized (listeners) {
            current = new ArrayList<>(listeners);
        }
        for (OnMessageReceivedListener listener : current) {
            listener.onMessageReceived(new MessageEvent(path, data));
        }
    }
}
