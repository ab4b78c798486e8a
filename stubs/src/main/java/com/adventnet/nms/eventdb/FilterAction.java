// Stand-in for the host's notification action: keeps the errors logged against alerts.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

import java.util.ArrayList;
import java.util.List;

public class FilterAction {

    private final List<String> errorLogs = new ArrayList<>();

    public void addErrorLog(Alert alert, String message) {
        errorLogs.add(message);
    }

    public List<String> getErrorLogs() {
        return errorLogs;
    }
}
