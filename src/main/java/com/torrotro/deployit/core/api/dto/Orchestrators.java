/*
 * Wraps a list of orchestrator names so XStream writes each one as an orchestrator element
 * directly inside the orchestrators element.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("orchestrators")
public class Orchestrators {

    @XStreamImplicit(itemFieldName = "orchestrator")
    private List<String> orchestrators;

    public Orchestrators(List<String> orchestrators) {
        this.orchestrators = orchestrators;
    }
}
