// Stand-in for the studio host: the assistant is present and available.
package org.talend.commons.ui.runtime.service;

/**
 * The host's assistant; it reaches the plug-ins over HTTP.
 */
public class AiAssistantService implements IAiAssistantService {

    @Override
    public boolean isAIAssistantAvailable() {
        return true;
    }
}
