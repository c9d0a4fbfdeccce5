package com.torrotro.deployit.plugin.api.udm.artifact;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.overthere.OverthereFile;

/**
 * A configuration item backed by a file or folder.
 */
@Metadata(virtual = true, description = "A file or folder")
public interface Artifact extends ConfigurationItem {

    OverthereFile getFile();

    void setFile(OverthereFile file);
}
