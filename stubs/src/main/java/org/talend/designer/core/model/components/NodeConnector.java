// Stand-in for the studio host: a connector of a node, built from its component's CONNECTOR.
package org.talend.designer.core.model.components;

import org.talend.core.model.process.EConnectionType;
import org.talend.core.model.process.INodeConnector;
import org.talend.designer.core.model.utils.emf.component.CONNECTORType;

/**
 * A node's connector. An unset maximum is unlimited (-1), an unset minimum 0; the name defaults to
 * the connector type.
 */
public class NodeConnector implements INodeConnector {

    private final CONNECTORType connector;

    public NodeConnector(CONNECTORType connector) {
        this.connector = connector;
    }

    @Override
    public String getName() {
        return connector.getNAME() != null ? connector.getNAME() : connector.getCTYPE();
    }

    @Override
    public String getBaseSchema() {
        return connector.getBASESCHEMA();
    }

    /**
     * @return the type named by CTYPE, else the one of LINE_STYLE, else null
     */
    @Override
    public EConnectionType getDefaultConnectionType() {
        EConnectionType type = EConnectionType.getTypeFromName(connector.getCTYPE());
        if (type == null && connector.isSetLINESTYLE()) {
            type = EConnectionType.getTypeFromId(connector.getLINESTYLE());
        }
        return type;
    }

    @Override
    public int getMinLinkInput() {
        return connector.getMININPUT();
    }

    @Override
    public int getMaxLinkInput() {
        return connector.isSetMAXINPUT() ? connector.getMAXINPUT() : -1;
    }

    @Override
    public int getMinLinkOutput() {
        return connector.getMINOUTPUT();
    }

    @Override
    public int getMaxLinkOutput() {
        return connector.isSetMAXOUTPUT() ? connector.getMAXOUTPUT() : -1;
    }

    @Override
    public boolean isBuiltIn() {
        return connector.isBUILTIN();
    }

    @Override
    public boolean isMultiSchema() {
        return connector.isMULTISCHEMA();
    }
}
