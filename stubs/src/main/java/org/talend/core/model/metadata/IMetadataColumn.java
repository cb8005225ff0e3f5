// Stand-in for the studio host: a column of a schema.
package org.talend.core.model.metadata;

/**
 * A column of a schema.
 */
public interface IMetadataColumn {

    String getLabel();

    String getTalendType();
}
