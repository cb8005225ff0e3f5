/*
 * Binds the shared big-data YAML handling to Spark batch jobs: listing and repository loads use
 * the Spark process type, and opened editors match by the Spark component category name.
 */
package org.talend.yaml.converter.runtime.bd;

import org.talend.core.model.components.ComponentCategory;
import org.talend.core.model.repository.ERepositoryObjectType;

/** Spark Batch job-type YAML handler. */
public class SparkBatchJobTypeYamlHandler extends AbstractBdJobTypeYamlHandler {

    @Override
    public ERepositoryObjectType getSupportedType() {
        return ERepositoryObjectType.PROCESS_SPARK;
    }

    @Override
    protected ComponentCategory getSupportedComponentCategory() {
        return ComponentCategory.CATEGORY_4_SPARK;
    }
}
