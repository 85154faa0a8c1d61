/*
 * Stand-in for the controller runtime's com.dallelor.system.MessagePump: an in-process pump. Every
 * open pump receives the messages posted by the others; posting a message that was already handed
 * on does nothing more.
 */
package com.dallelor.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePump {

    private static final ArrayList<MessagePump> OPEN_PUMPS = new ArrayList<>();
    private static final Set<SystemMsg> HANDED_ON = Collections.newSetFromMap(new WeakHashMap<>());

    private final LinkedBlockingQueue<SystemMsg> _messages = new LinkedBlockingQueue<>();

    public void open() {
        synchronized (OPEN_PUMPS) {
            if (!OPEN_PUMPS.contains(this))
                OPEN_PUMPS.add(this);
        }
    }

    /**
     * Blocks until a message arrives.
     */
    public SystemMsg getMessage() {
        while (true) {
            try {
                return _messages.take();
            } catch (InterruptedException ex) {
                // keep waiting, as the pump does
            }
        }
    }

    public void postMessage(SystemMsg msg) {
        synchronized (OPEN_PUMPS) {
            if (!HANDED_ON.add(msg))
                return;
            for (MessagePump pump : OPEN_PUMPS) {
                if (pump != this)
                    pump._messages.add(msg);
            }
        }
    }
}
