// Stand-in for the studio host: one version of a repository item.
package org.talend.core.model.repository;

import org.talend.core.model.properties.Property;

/**
 * A repository entry: the property of one item version.
 */
public interface IRepositoryViewObject {

    Property getProperty();
}
