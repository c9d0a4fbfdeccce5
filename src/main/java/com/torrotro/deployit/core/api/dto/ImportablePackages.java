/*
 * Lists package names under an importable-packages root, each written as a package element; the
 * constructor keeps the caller's list as given.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("importable-packages")
public class ImportablePackages {

    @XStreamImplicit(itemFieldName = "package")
    private List<String> packages;

    public ImportablePackages(List<String> packages) {
        this.packages = packages;
    }
}
