/*
 * Serialises a configuration item to an XML string with XStream. The constructor registers
 * converters for single items and for item collections, plus a marshalling strategy using
 * XPath-relative references, before any call to format, which reuses that one XStream instance.
 */
package com.torrotro.deployit.audit;

import com.thoughtworks.xstream.XStream;
import com.torrotro.deployit.core.xml.ConfigurationItemWriter;
import com.torrotro.deployit.engine.xml.ConfigurationItemCollectionConverter;
import com.torrotro.deployit.engine.xml.ConfigurationItemMarshallingStrategy;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public class CiFormatter {

    private final XStream xStream = new XStream();

    public CiFormatter() {
        xStream.registerConverter(new ConfigurationItemWriter());
        xStream.registerConverter(new ConfigurationItemCollectionConverter(xStream.getMapper()));
        xStream.setMarshallingStrategy(new ConfigurationItemMarshallingStrategy(XStream.XPATH_RELATIVE_REFERENCES));
    }

    public String format(ConfigurationItem ci) {
        return xStream.toXML(ci);
    }
}
