// Stand-in for the studio host: a component of the catalog, read from its descriptor.
package org.talend.core.model.components;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.talend.core.model.process.IElementParameter;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.INodeConnector;

/**
 * A component of a palette.
 */
public interface IComponent {

    String getName();

    String getPaletteType();

    String getOriginalFamilyName();

    String getLongName();

    boolean isTechnical();

    boolean isMadeByTalend();

    boolean canStart();

    /**
     * @return true when the component has a LOOKUP connector
     */
    boolean useLookup();

    /**
     * @return true when the component has a MERGE connector
     */
    boolean useMerge();

    /**
     * @return the descriptor's connectors, as CONNECTORType
     */
    EList getCONNECTORList();

    /**
     * @return new parameters for the node: the descriptor's basic, then advanced ones, at their defaults
     */
    List<IElementParameter> createElementParameters(INode node);

    /**
     * @return new connectors for the node, one per CONNECTOR
     */
    List<INodeConnector> createConnectors(INode node);
}
