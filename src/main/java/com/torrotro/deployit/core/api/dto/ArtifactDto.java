package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

/**
 * An artifact configuration item: the name of its file, never the content.
 */
@XStreamAlias("artifact")
@XStreamConverter(ConfigurationItemDtoConverter.class)
public class ArtifactDto extends ConfigurationItemDto {

    private String filename;

    public ArtifactDto(String type) {
        super(null, type);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
