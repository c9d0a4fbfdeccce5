/*
 * A JAX-RS provider that reads and writes XML bodies through one shared XStream instance. The
 * constructor allows the com.torrotro types and turns on annotation detection. setConverters adds
 * each injected converter that carries XStreamProvider, together with its alias. handles decides
 * which Java types this provider takes. Each read or write processes the body type's annotations
 * first and then switches detection back on.
 */
package com.torrotro.deployit.engine.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;

/**
 * Reads and writes the XML bodies of the REST API, on the server and in the client proxies, with
 * XStream: the DTOs by their XStream annotations, and the types of the registered
 * {@link XStreamProvider} converters through those converters.
 */
@Provider
@Component
@Produces({"application/xml", "text/xml"})
@Consumes({"application/xml", "text/xml"})
public class XStreamReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    // A single instance is shared by all requests, and processAnnotations changes its settings on
    // every call.
    private final XStream xstream = new XStream();

    public XStreamReaderWriter() {
        // Only classes under com.torrotro are added by wildcard to the types XStream may create.
        xstream.allowTypesByWildcard(new String[]{"com.torrotro.**"});
        xstream.autodetectAnnotations(true);
    }

    // With required = false the setter is not called when no Converter beans exist, so only the
    // annotated DTOs are handled.
    @Autowired(required = false)
    public void setConverters(List<Converter> converters) {
        for (Converter converter : converters) {
            XStreamProvider provider = converter.getClass().getAnnotation(XStreamProvider.class);
            if (provider != null) {
                // The alias names the element written for the readable type and is used again to
                // resolve that element on reading.
                xstream.aliasType(provider.tagName(), provider.readable());
                xstream.registerConverter(converter);
            }
        }
    }

    private boolean handles(Class<?> type) {
        // Primitives, java.lang types such as String, streams, byte arrays and JAX-RS types are
        // left to other providers.
        return !type.isPrimitive() && !type.getName().startsWith("java.lang.") && !InputStream.class.isAssignableFrom(type)
                && !byte[].class.equals(type) && !type.getName().startsWith("javax.ws.rs.");
    }

    /** The body's type is named by its annotations; processing them turns off their detection, which the types inside need. */
    private void processAnnotations(Class<?> type) {
        xstream.processAnnotations(type);
        xstream.autodetectAnnotations(true);
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        processAnnotations(type);
        // The body is always decoded as UTF-8, whatever charset the media type gives; the class of
        // the result comes from the root element, not from type.
        return xstream.fromXML(new InputStreamReader(entityStream, "UTF-8"));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type);
    }

    @Override
    public long getSize(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS that the length is not known in advance.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        // The runtime class is used rather than the declared type, so the annotations of a
        // subclass are processed too.
        processAnnotations(o.getClass());
        Writer writer = new OutputStreamWriter(entityStream, "UTF-8");
        xstream.toXML(o, writer);
        // The writer is only flushed, not closed, so the entity stream stays open for its owner.
        writer.flush();
    }
}
