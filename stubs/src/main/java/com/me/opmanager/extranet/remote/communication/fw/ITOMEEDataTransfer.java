// Plain stand-in for the probe/central transport: keeps each message it was asked to send.
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ITOMEEDataTransfer {

    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

    /** Each message sent: {operation, data, type, target, priority}. */
    public final List<Object[]> sent = new CopyOnWriteArrayList<>();

    public static ITOMEEDataTransfer getInstance() {
        return INSTANCE;
    }

    public boolean sendData(String operation, Object data, int type, String target, int priority) {
        sent.add(new Object[]{operation, data, type, target, priority});
        return true;
    }
}
