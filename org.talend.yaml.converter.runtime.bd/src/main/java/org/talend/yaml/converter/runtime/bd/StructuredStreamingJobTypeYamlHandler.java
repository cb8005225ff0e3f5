/*
 * Binds the shared big-data YAML handling to Structured Streaming jobs: repository listing and
 * loading use the structured stream process type, and opened editors match by the Structured
 * Streaming category name.
 */
package org.talend.yaml.converter.runtime.bd;

import org.talend.core.model.components.ComponentCategory;
import org.talend.core.model.repository.ERepositoryObjectType;

/**
 * Structured Streaming job-type YAML handler.
 */
public class StructuredStreamingJobTypeYamlHandler extends AbstractBdJobTypeYamlHandler {

    @Override
    public ERepositoryObjectType getSupportedType() {
        return ERepositoryObjectType.PROCESS_STRUCTURED_STREAM;
    }

    @Override
    protected ComponentCategory getSupportedComponentCategory() {
        return ComponentCategory.CATEGORY_4_STRUCTUREDSTREAM;
    }
}
