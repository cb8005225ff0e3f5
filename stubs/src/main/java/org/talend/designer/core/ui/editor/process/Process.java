// Stand-in for the studio host: the designer's model of a job.
package org.talend.designer.core.ui.editor.process;

import java.io.IOException;
import java.util.List;

import org.talend.core.model.process.IConnection;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.IProcess2;
import org.talend.core.model.process.ProcessConnections;
import org.talend.core.model.properties.Property;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;

/**
 * A job design built from its item's model.
 */
public class Process implements IProcess2 {

    private final Property property;

    public Process(Property property) {
        this.property = property;
    }

    @Override
    public Property getProperty() {
        return property;
    }

    @Override
    public String getId() {
        return property.getId();
    }

    public void loadXmlFile(boolean loadScreenshots) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ProcessType getProcessTypeSnapshot() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ProcessType saveXmlFile() throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public void updateProcess(ProcessType processType) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public String getComponentsType() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<? extends INode> getGraphicalNodes() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public ProcessConnections getConnections() {
        throw new UnsupportedOperationException("TODO");
    }

    public IConnection[] getAllConnections(String filter) {
        throw new UnsupportedOperationException("TODO");
    }

    public void refreshJobDesign() {
        throw new UnsupportedOperationException("TODO");
    }

    public void checkProcess() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<? extends IElementParameter> getElementParameters() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public IElementParameter getElementParameter(String name) {
        throw new UnsupportedOperationException("TODO");
    }
}
