// Stand-in for the studio host: a schema of a component.
package org.talend.core.model.metadata;

import java.util.List;

/**
 * A schema attached to a connector.
 */
public interface IMetadataTable {

    String getTableName();

    String getAttachedConnector();

    List<IMetadataColumn> getListColumns();
}
