// Stand-in for the host's alert: keeps its notes.
package com.adventnet.nms.alertdb;

public class Alert {

    private String notes;

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return notes;
    }
}
