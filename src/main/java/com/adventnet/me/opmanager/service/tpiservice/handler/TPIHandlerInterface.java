package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;

import java.util.logging.Logger;

/**
 * A third-party integration's handler, which the server hands its service and loggers.
 */
public interface TPIHandlerInterface {

    TPIService getService();

    void setService(TPIService tpiService);

    void setLogger(Logger tpiLogout, Logger tpiLogerr);
}
