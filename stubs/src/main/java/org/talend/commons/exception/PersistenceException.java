// Stand-in for the studio host: the repository's checked exception.
package org.talend.commons.exception;

/**
 * Thrown when the job repository cannot be read.
 */
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
