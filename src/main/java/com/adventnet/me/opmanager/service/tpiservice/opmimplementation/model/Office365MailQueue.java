package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model;

import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Mail;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;

/**
 * A mail waiting to be sent, with the client it was queued under and the alert and action whose
 * notification it is.
 */
public class Office365MailQueue {

    private final OauthClient oauthClient;
    private final Office365Mail mail;
    private Alert mailAlert;
    private FilterAction mailAction;

    public Office365MailQueue(OauthClient oauthClient, Office365Mail mail) {
        this.oauthClient = oauthClient;
        this.mail = mail;
    }

    public Office365Mail getMail() {
        return mail;
    }

    public Alert getMailAlert() {
        return mailAlert;
    }

    public void setMailAlert(Alert mailAlert) {
        this.mailAlert = mailAlert;
    }

    public FilterAction getMailAction() {
        return mailAction;
    }

    public void setMailAction(FilterAction mailAction) {
        this.mailAction = mailAction;
    }
}
