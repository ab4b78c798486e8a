// Plain stand-in for the push server that sends JSON to browser sessions: keeps each message it was
// given as {json, module, sessionId}; without a session nothing is sent.
package com.calvodex.server.pns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PNSProvider {

    public static final List<String[]> sent = new CopyOnWriteArrayList<>();

    public static boolean sendToSessionByModule(String json, String module, String sessionId) {
        if (sessionId == null) {
            return false;
        }
        sent.add(new String[]{json, module, sessionId});
        return true;
    }
}
