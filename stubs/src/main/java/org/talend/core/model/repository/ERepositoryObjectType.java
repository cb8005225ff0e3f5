// Stand-in for the studio host: the repository types of job items.
package org.talend.core.model.repository;

import org.talend.core.model.properties.Item;

/**
 * Type of a repository item; the workspace keeps one folder per constant.
 */
public enum ERepositoryObjectType {
    PROCESS,
    PROCESS_ROUTE,
    PROCESS_SPARK,
    PROCESS_SPARKSTREAMING,
    PROCESS_STRUCTURED_STREAM;

    public String getType() {
        return name();
    }

    /**
     * @return the type of the item, or null when unknown
     */
    public static ERepositoryObjectType getItemType(Item item) {
        return item == null ? null : item.getItemType();
    }
}
