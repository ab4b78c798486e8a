/*
 * Sets up OAuth access to Office 365 for the Office365Service and sends mail through it, mostly
 * from a background thread. setServiceModel builds the service's OAuth client in one of three
 * ways: it exchanges a grant token when init is set, it restores a Base64-serialized
 * StoredCredential held in the apikey field, or it uses client and token values from a Properties
 * object. It then restarts the consumer thread. The sendMail overloads build an Office365Mail,
 * wrap it in an Office365MailQueue and put it on a static queue, and MailConsumer takes entries
 * one at a time and hands them to the service. setService must have supplied the service before
 * any of these run, because they all go through it.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Mail;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Message;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageAddress;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageAttachment;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageBody;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageFileAttachment;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.Office365MailQueue;
import com.adventnet.me.opmanager.service.tpiservice.service.Office365Service;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;

import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single shared handler is used through getInstance, while the mail queue and consumer thread
 * are static and so are shared no matter which instance calls.
 */
public class Office365TPIHandler implements TPIHandlerInterface {

    /**
     * Both fields start as the same named logger until setLogger replaces them.
     */
    private static Logger tpilogout = Logger.getLogger(Office365TPIHandler.class.getName()),
            tpilogerr = Logger.getLogger(Office365TPIHandler.class.getName());
    /**
     * Receives one success or failure entry for each mail the consumer processes.
     */
    private static LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    private static Office365TPIHandler handle = null;
    private Office365Service service;

    /**
     * The null check is repeated inside the lock so that two threads racing on the first call end
     * up with one handler, not two.
     */
    public static Office365TPIHandler getInstance() {
        if (handle == null) {
            synchronized (Office365TPIHandler.class) {
                handle = handle == null ? new Office365TPIHandler() : handle;
            }
        }
        return handle;
    }

    public static Boolean mailServerOverride = false;
    /**
     * The client ID and secret are read once when the handler is built; the existing-properties
     * branch of setServiceModel overwrites them on this instance.
     */
    private String oauthClientID = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "office3651");
    private String oauthClientSecret = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "office3652");
    /**
     * The system property office365.tokenURI replaces the default token endpoint when it is set.
     */
    private String tokenURI = System.getProperty("office365.tokenURI", "https://login.microsoftonline.com/common/oauth2/v2.0/token");
    private String redirectURI = "https://www.vendor.example/network-monitoring/install-office365.html";
    /**
     * Queue for sending mail.
     */
    private static BlockingQueue mailQueue = new LinkedBlockingQueue();
    /**
     * Thread for {@link MailConsumer}.
     */
    private static Thread mailConsumerThread;
    /**
     * Classes permitted when reading a stored credential.
     */
    private static final ObjectInputFilter STORED_CREDENTIAL_FILTER = ObjectInputFilter.Config.createFilter(
            "com.google.api.client.auth.oauth2.StoredCredential;java.lang.Long;java.lang.Number;java.util.concurrent.locks.*;!*");

    /**
     * Passes null properties, so only the grant-token branch or the stored-credential branch can
     * run.
     */
    public void setServiceModel(TPISettings tpiServiceModel, Boolean init) throws Exception {
        setServiceModel(tpiServiceModel, init, null);
    }

    /**
     * Creates TPIService and adds it to DB.
     * <p>Calls <code>setScopes()</code> for OM request.</p>
     *
     * @param tpiServiceModel
     * @param init
     */
    public void setServiceModel(TPISettings tpiServiceModel, Boolean init, Properties existingOAuthProp) throws Exception {

        // When init is set, the settings' password field carries the grant token, which the
        // temporary OFFICETEMP client exchanges for tokens.
        if (init && tpiServiceModel != null) {
            OpManagerHTTPClient httpClient = this.service.getHttpClient();
            OauthClient officeOauthTemp = new OauthClient.Builder(this.oauthClientID, this.oauthClientSecret, this.tokenURI, this.tokenURI, "OFFICETEMP")
                    .setScopes("offline_access user.read mail.send")
                    .setHTTPClient(httpClient.getHttpClient())
                    .setRedirectURI(this.redirectURI)
                    .setGrantToken(tpiServiceModel.getPassword()).build();

            // Settings are persisted and the OFFICE365 client is built from the same token
            // response only when the exchange returned a refresh token; otherwise the service
            // keeps its earlier settings and client.
            if (officeOauthTemp.getCredential().getRefreshToken() != null) {
                TPISettings office365ServiceModel = TPIDao.getInstance().addTPIService(tpiServiceModel);
                this.service.setTpiSettings(office365ServiceModel);

                OauthClient office365OauthClient = new OauthClient.Builder(this.oauthClientID, this.oauthClientSecret, this.tokenURI, this.tokenURI, "OFFICE365")
                        .setScopes("offline_access user.read mail.send")
                        .setHTTPClient(httpClient.getHttpClient())
                        .setRedirectURI(this.redirectURI)
                        .setTokenRepsonse(officeOauthTemp.getTokenResponse()).build();

                this.service.setO365OauthClient(office365OauthClient);
            }

            // This write runs after every init call, whether or not a refresh token came back, and
            // it replaces the file's contents; IO errors are printed, not thrown.
            File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "office365.txt");
            FileWriter fr = null;
            try {
                fr = new FileWriter(file);
                fr.write("<None>");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (tpiServiceModel != null && tpiServiceModel.getApikey() != null && existingOAuthProp == null) {
            // The apikey must be valid Base64; a decode failure is an IllegalArgumentException,
            // which none of the catches below handle, so it reaches the caller.
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(tpiServiceModel.getApikey())))) {
                // The filter is set before readObject, so only the StoredCredential, its number
                // types and lock classes may be read; any other class is rejected with an
                // InvalidClassException, an IOException caught below.
                objectInputStream.setObjectInputFilter(STORED_CREDENTIAL_FILTER);
                StoredCredential storedCredential = (StoredCredential) objectInputStream.readObject();
                objectInputStream.close();

                // A StoredCredential holds only the tokens, so the scope and Bearer type are
                // filled in again to match the other branches.
                TokenResponse tokenResponse = new TokenResponse();
                tokenResponse.setAccessToken(storedCredential.getAccessToken());
                tokenResponse.setRefreshToken(storedCredential.getRefreshToken());
                tokenResponse.setScope("offline_access user.read mail.send");
                tokenResponse.setTokenType("Bearer");

                OpManagerHTTPClient httpClient = this.service.getHttpClient();
                OauthClient office365OauthClient = new OauthClient.Builder(this.oauthClientID, this.oauthClientSecret, this.tokenURI, this.tokenURI, "OFFICE365")
                        .setScopes("offline_access user.read mail.send")
                        .setHTTPClient(httpClient.getHttpClient())
                        .setRedirectURI(this.redirectURI)
                        .setTokenRepsonse(tokenResponse).build();
                // The token is refreshed right away, so the client starts with a new access token
                // rather than the stored one, which may have expired.
                office365OauthClient.getCredential().refreshToken();

                // Unlike the other two branches, this one does not save settings through TPIDao;
                // it only replaces the client.
                this.service.setO365OauthClient(office365OauthClient);
            } catch (IOException ioex) {
                tpilogerr.log(Level.WARNING, "OFFICE365 :: Error while converting storedCredential string to object");
                ioex.printStackTrace();
            } catch (ClassNotFoundException cnfex) {
                tpilogerr.log(Level.WARNING, "OFFICE365 :: StoredCredential class not found");
                cnfex.printStackTrace();
            } catch (TPIException tpiex) {
                tpilogerr.log(Level.WARNING, "OFFICE365 :: " + tpiex.getMessage() + " :: " + tpiex.getErrorCode() + " :: " + tpiex.getErrorIdentifier());
                tpiex.printStackTrace();
            }
        } else if (tpiServiceModel != null && existingOAuthProp != null) {
            try {
                // These assignments change the handler's own fields, so later calls on this
                // instance also use these credentials and this token URI; a missing property
                // becomes null.
                this.oauthClientID = existingOAuthProp.getProperty("clientID");
                this.oauthClientSecret = existingOAuthProp.getProperty("clientSec");
                this.tokenURI = existingOAuthProp.getProperty("tokenURI");
                this.redirectURI = "https://www.vendor.example/itom/OAuthAuthorization.html";

                TokenResponse tokenResponse = new TokenResponse();
                tokenResponse.setAccessToken(existingOAuthProp.getProperty("accTk"));
                tokenResponse.setRefreshToken(existingOAuthProp.getProperty("refreshToken"));
                tokenResponse.setScope("offline_access user.read mail.send");
                tokenResponse.setTokenType("Bearer");

                OpManagerHTTPClient httpClient = this.service.getHttpClient();
                OauthClient office365OauthClient = new OauthClient.Builder(this.oauthClientID, this.oauthClientSecret, this.tokenURI, this.tokenURI, "OFFICE365")
                        .setScopes("offline_access user.read mail.send")
                        .setHTTPClient(httpClient.getHttpClient())
                        .setRedirectURI(this.redirectURI)
                        .setTokenRepsonse(tokenResponse).build();

                // Settings are saved only when a refresh token is present. An exception in this
                // branch is logged and thrown on to the caller.
                if (office365OauthClient.getCredential().getRefreshToken() != null) {
                    TPISettings office365ServiceModel = TPIDao.getInstance().addTPIService(tpiServiceModel);
                    this.service.setTpiSettings(office365ServiceModel);
                    this.service.setO365OauthClient(office365OauthClient);
                }
            } catch (Exception ex) {
                tpilogerr.log(Level.WARNING, "OFFICE365 :: Error while setting Existing OAuth tokens.");
                ex.printStackTrace();
                throw ex;
            }
        }
        // Every call that returns, including one whose token setup failed, replaces the consumer
        // thread. The queue is static and shared, so mail queued before the restart is still
        // delivered. The old thread stops at its next take.
        if (mailConsumerThread != null) {
            mailConsumerThread.interrupt();
        }
        MailConsumer mailConsumer = new MailConsumer(mailQueue);
        mailConsumerThread = new Thread(mailConsumer);
        mailConsumerThread.start();
    }

    @Override
    public Office365Service getService() {
        return this.service;
    }

    @Override
    public void setService(TPIService tpiService) {
        // The service is stored on the shared instance, not necessarily on this one; an object
        // that is not an Office365Service fails with a ClassCastException.
        getInstance().service = (Office365Service) tpiService;
    }

    @Override
    public void setLogger(Logger tpiLogout, Logger tpiLogerr) {
        // The loggers are static, so the new ones apply to every instance.
        tpilogout = tpiLogout;
        tpilogerr = tpiLogerr;
    }

    /**
     * Sends on the caller's thread, bypassing the queue, and passes any TPIException on to the
     * caller.
     */
    public Boolean sendMailDirect(Office365Mail mail) throws TPIException {
        return this.service.sendMail(mail);
    }

    public Boolean sendMail(Office365Mail mail) {
        try {
            // Returns true as soon as the mail is queued, not once it is delivered; false means
            // wrapping or queuing threw.
            Office365MailQueue office365MailQueue = new Office365MailQueue(this.service.getO365OauthClient(), mail);
            mailQueue.put(office365MailQueue);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public Boolean sendMail(String[] toAddr, String[] ccAddr, String mailFormat, String message, String subject, String htmlMessage, String fileAttachment, Alert alert, FilterAction mailAction) throws TPIException {
        List<Office365MessageAddress> toAddresses = new ArrayList<>();

        // A null address array gives an empty list, not an error.
        if (toAddr != null) {
            for (String toAddress : toAddr) {
                Office365MessageAddress address = new Office365MessageAddress(toAddress);
                toAddresses.add(address);
            }
        }

        List<Office365MessageAddress> ccAddresses = new ArrayList<>();

        if (ccAddr != null) {
            for (String ccAddress : ccAddr) {
                Office365MessageAddress address = new Office365MessageAddress(ccAddress);
                ccAddresses.add(address);
            }
        }

        Office365MessageBody messageBody = null;
        List<Office365MessageAttachment> fileAttachments = null;

        // mailFormat must not be null. EMAIL_SMS always sends the plain message as text, even when
        // htmlMessage is set; any other format with non-null HTML sends HTML.
        if (!mailFormat.equals("EMAIL_SMS") && htmlMessage != null) {
            messageBody = new Office365MessageBody("html", htmlMessage);
        } else {
            messageBody = new Office365MessageBody("text", message);
        }
        try {
            if (!mailFormat.equals("EMAIL_SMS") && fileAttachment != null) {
                fileAttachments = new ArrayList<>();
                // fileAttachment holds comma-separated paths, so "a.txt,/tmp/b.pdf" yields two
                // attachments; StringTokenizer skips empty tokens, so "," yields none.
                StringTokenizer st = new StringTokenizer(fileAttachment, ",");
                while (st.hasMoreTokens()) {
                    String fileUrl = st.nextToken();

                    File file = new File(fileUrl);
                    // Each file name is written as a MIME encoded word in UTF-8 with Base64 ("B")
                    // encoding.
                    String fileName = MimeUtility.encodeWord(file.getName(), "UTF-8", "B");

                    Office365MessageFileAttachment attachment = new Office365MessageFileAttachment(fileName, file);
                    fileAttachments.add(attachment);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw new TPIException("Problem while getting email attachment.", "encoding_exception_in_attachment");
        } catch (IOException ioException) {
            // An IOException raised while building an attachment is reported with the
            // file-not-found code.
            throw new TPIException("Cannot find email attachment file.", "filenotfound_exception_in_attachment");
        }
        Office365Message office365Message = null;
        // An empty list, as from a fileAttachment of ",", falls back to the constructor without
        // attachments.
        if (fileAttachments != null && !fileAttachments.isEmpty()) {
            office365Message = new Office365Message(toAddresses, ccAddresses, messageBody, subject, fileAttachments);
        } else {
            office365Message = new Office365Message(toAddresses, ccAddresses, messageBody, subject);
        }
        Office365Mail mail = new Office365Mail(office365Message, true);

        return sendMail(mail, alert, mailAction);
    }

    /**
     * The alert and action are stored with the mail so the consumer can record a failed send
     * against them.
     */
    public Boolean sendMail(Office365Mail mail, Alert alert, FilterAction mailAction) {
        try {
            Office365MailQueue office365MailQueue = new Office365MailQueue(this.service.getO365OauthClient(), mail);
            office365MailQueue.setMailAlert(alert);
            office365MailQueue.setMailAction(mailAction);
            mailQueue.put(office365MailQueue);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Class that consumes from the {@link BlockingQueue}.
     */
    class MailConsumer implements Runnable {

        /**
         * This is the static handler queue shared with the sendMail methods.
         */
        private final BlockingQueue queue;

        MailConsumer(BlockingQueue q) {
            queue = q;
        }

        @Override
        public void run() {
            try {
                // take blocks while the queue is empty, and entries are sent one after another, so
                // a slow send holds up every later mail.
                while (true) {
                    sendMail(queue.take());
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Calls  <code>sendMail()</code> from the service instance
         * with the {@link Office365Mail} object.
         *
         * @param mailObject
         */
        private void sendMail(Object mailObject) {
            try {
                // An entry of any other type throws a ClassCastException that the outer catch
                // prints; the entry is dropped and the loop goes on.
                Office365MailQueue office365MailQueue = (Office365MailQueue) mailObject;
                try {
                    // The handler's service is read when the mail is sent, so a service replaced
                    // through setService after queuing handles mail that is already waiting.
                    Office365TPIHandler.this.service.sendMail(office365MailQueue.getMail());
                    notificationLogs.log(NmsUtil.GetString("Office 365 :: Email sent successfully"), 3);
                } catch (TPIException ex) {
                    // Every failed send is logged. It is recorded on the alert only when both the
                    // alert and the action were queued.
                    if (office365MailQueue.getMailAlert() != null && office365MailQueue.getMailAction() != null) {
                        office365MailQueue.getMailAlert().setNotes(ex.getMessage());
                        office365MailQueue.getMailAction().addErrorLog(office365MailQueue.getMailAlert(), ex.getMessage());
                    }
                    notificationLogs.fail(NmsUtil.GetString("Office 365 :: Unable to send email :: " + ex.getMessage()), ex);
                }
            } catch (Exception e) {
                // Failures other than TPIException are only printed and are not recorded on the
                // alert; catching them here keeps the consumer loop running.
                e.printStackTrace();
            }
        }

    }
}
