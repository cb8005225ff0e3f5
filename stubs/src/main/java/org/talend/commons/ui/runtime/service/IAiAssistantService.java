// Stand-in for the studio host: the in-studio assistant that calls the plug-ins' REST API.
package org.talend.commons.ui.runtime.service;

import java.util.Optional;

import org.talend.core.GlobalServiceRegister;

/**
 * The assistant service, when one is contributed.
 */
public interface IAiAssistantService {

    boolean isAIAssistantAvailable();

    static Optional<IAiAssistantService> get() {
        return Optional.ofNullable((IAiAssistantService) GlobalServiceRegister.getDefault()
                .getService(IAiAssistantService.class));
    }
}
