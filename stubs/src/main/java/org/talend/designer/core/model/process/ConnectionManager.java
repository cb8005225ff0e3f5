// Stand-in for the studio host: checks the connections of a job design.
package org.talend.designer.core.model.process;

import java.util.List;

import org.talend.core.model.process.IConnection;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.IProcess;

/**
 * Connection checks of the designer.
 */
public final class ConnectionManager {

    /**
     * Severity of a connection problem.
     */
    public enum EConnectionProblemSeverity {
        ERROR,
        WARNING
    }

    /**
     * A problem of a connection.
     */
    public static class ConnectionProblem {
        public EConnectionProblemSeverity getSeverity() {
            throw new UnsupportedOperationException("TODO");
        }

        public INode getNode() {
            throw new UnsupportedOperationException("TODO");
        }

        public IConnection getConnection() {
            throw new UnsupportedOperationException("TODO");
        }

        public String getMessage() {
            throw new UnsupportedOperationException("TODO");
        }
    }

    private ConnectionManager() {
    }

    public static List<ConnectionProblem> checkConnectionProblems(IProcess process) {
        throw new UnsupportedOperationException("TODO");
    }
}
