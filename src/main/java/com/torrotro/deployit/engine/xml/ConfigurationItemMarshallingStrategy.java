/*
 * Writes objects with XStream's XPath reference scheme, except for configuration items. The
 * constructor maps an XStream reference mode to XPath mode flags. The marshaller made for each
 * call sends a configuration item straight to its converter, so that item is never replaced by a
 * reference.
 */
package com.torrotro.deployit.engine.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.core.ReferenceByXPathMarshaller;
import com.thoughtworks.xstream.core.ReferenceByXPathMarshallingStrategy;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * XPath references as for the given XStream mode (XStream.XPATH_RELATIVE_REFERENCES and the like), except that a
 * configuration item is always written out in full: its id identifies it, wherever it appears.
 */
public class ConfigurationItemMarshallingStrategy extends ReferenceByXPathMarshallingStrategy {

    /**
     * The same flags as those passed to super, kept here so that each marshaller made below gets
     * them.
     */
    private final int xpathMode;

    public ConfigurationItemMarshallingStrategy(int xstreamMode) {
        super(toXPathMode(xstreamMode));
        this.xpathMode = toXPathMode(xstreamMode);
    }

    private static int toXPathMode(int xstreamMode) {
        // XPATH_ABSOLUTE_REFERENCES gives ABSOLUTE; SINGLE_NODE_XPATH_RELATIVE_REFERENCES gives
        // RELATIVE | SINGLE_NODE; any other mode falls back to RELATIVE.
        int mode = xstreamMode == XStream.XPATH_ABSOLUTE_REFERENCES || xstreamMode == XStream.SINGLE_NODE_XPATH_ABSOLUTE_REFERENCES ? ABSOLUTE : RELATIVE;
        return xstreamMode == XStream.SINGLE_NODE_XPATH_RELATIVE_REFERENCES || xstreamMode == XStream.SINGLE_NODE_XPATH_ABSOLUTE_REFERENCES ? mode | SINGLE_NODE : mode;
    }

    @Override
    protected TreeMarshaller createMarshallingContext(HierarchicalStreamWriter streamWriter, ConverterLookup converterLookup, Mapper mapper) {
        return new ReferenceByXPathMarshaller(streamWriter, converterLookup, mapper, xpathMode) {
            @Override
            public void convert(Object item, Converter converter) {
                // Calling the converter directly skips the reference bookkeeping in super.convert,
                // so an item seen twice is written out in full both times.
                if (item instanceof ConfigurationItem) {
                    converter.marshal(item, writer, this);
                } else {
                    super.convert(item, converter);
                }
            }
        };
    }
}
