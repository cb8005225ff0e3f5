// Stand-in for the studio host: checks the connections of a job design.
package org.talend.designer.core.model.process;

import java.util.ArrayList;
import java.util.List;

import org.talend.core.model.process.IConnection;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.INodeConnector;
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

        private final EConnectionProblemSeverity severity;
        private final INode node;
        private final IConnection connection;
        private final String message;

        /**
         * @param node the node concerned, or null
         */
        public ConnectionProblem(EConnectionProblemSeverity severity, INode node, IConnection connection,
                String message) {
            this.severity = severity;
            this.node = node;
            this.connection = connection;
            this.message = message;
        }

        public EConnectionProblemSeverity getSeverity() {
            return severity;
        }

        public INode getNode() {
            return node;
        }

        public IConnection getConnection() {
            return connection;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Errors: a connection whose source or target node is missing, and one whose connector the
     * source's component does not have.
     */
    public static List<ConnectionProblem> checkConnectionProblems(IProcess process) {
        List<ConnectionProblem> problems = new ArrayList<>();
        for (IConnection connection : process.getConnections().getConnsMap().values()) {
            INode source = connection.getSource();
            if (source == null || connection.getTarget() == null) {
                problems.add(new ConnectionProblem(EConnectionProblemSeverity.ERROR, null, connection,
                        "The " + (source == null ? "source" : "target") + " node is missing"));
            } else if (connection.getConnectorName() != null && !source.getListConnector().isEmpty()
                    && !hasConnector(source, connection.getConnectorName())) {
                problems.add(new ConnectionProblem(EConnectionProblemSeverity.ERROR, source, connection,
                        "Component " + source.getComponent().getName() + " has no connector "
                                + connection.getConnectorName()));
            }
        }
        return problems;
    }

    private static boolean hasConnector(INode node, String name) {
        for (INodeConnector connector : node.getListConnector()) {
            if (connector.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
