// Stand-in for the studio host: logs exceptions the plug-ins hand over.
package org.talend.commons.exception;

import org.apache.log4j.Logger;

/**
 * Central place where the host logs exceptions it is given.
 */
public final class ExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(ExceptionHandler.class);

    private ExceptionHandler() {
    }

    public static void process(Throwable e) {
        LOGGER.error(e.getMessage(), e);
    }
}
