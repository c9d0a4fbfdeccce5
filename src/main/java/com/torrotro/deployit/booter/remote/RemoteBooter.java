package com.torrotro.deployit.booter.remote;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.xml.XStreamProvider;
import com.torrotro.deployit.engine.xml.XStreamReaderWriter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;

import java.net.URI;
import java.util.List;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.BasicHttpContext;
import org.jboss.resteasy.client.ClientResponseFailure;
import org.jboss.resteasy.client.ProxyFactory;
import org.jboss.resteasy.client.core.executors.ApacheHttpClient4Executor;
import org.jboss.resteasy.plugins.providers.RegisterBuiltin;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's counterpart of the local booter: logs in to the server and registers in the client's
 * DescriptorRegistry the types the server lists (the client has the same classes), so that configuration items read
 * from the server are typed objects. Also makes the client proxies of the server's REST services.
 */
public class RemoteBooter {

    /** Where the server serves its REST services, below its web context root. */
    public static final String REST_ROOT = "/deployit";

    private static BooterConfig bootedConfig;
    private static Scannit localTypes;

    public static synchronized void boot(BooterConfig config) {
        List<Descriptor> descriptors;
        try {
            descriptors = createProxy(config, REST_ROOT, MetadataService.class).listDescriptors();
        } catch (ClientResponseFailure e) {
            if (e.getResponse().getStatus() == 401) {
                throw new IllegalStateException("Cannot log in to " + config.getUrl() + " as " + config.getUsername() + ": wrong username or password");
            }
            throw e;
        }
        logger.debug("Registered {} types of {}", descriptors.size(), config.getUrl());
        bootedConfig = config;
    }

    /** The configuration last booted with. */
    public static synchronized BooterConfig getConfig() {
        return bootedConfig;
    }

    /**
     * A proxy of the service at the URL of the config plus contextRoot, logging in with the config's credentials; its
     * calls return configuration items with their references set.
     */
    public static <T> T createProxy(BooterConfig config, String contextRoot, Class<T> service) {
        DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager());
        BasicHttpContext context = new BasicHttpContext();
        if (config.getUsername() != null) {
            client.getCredentialsProvider().setCredentials(new AuthScope(config.getHost(), config.getPort()),
                    new UsernamePasswordCredentials(config.getUsername(), config.getPassword()));
            // preemptive, so that request bodies are sent once
            BasicAuthCache authCache = new BasicAuthCache();
            authCache.put(new HttpHost(config.getHost(), config.getPort(), URI.create(config.getUrl()).getScheme()), new BasicScheme());
            context.setAttribute(ClientContext.AUTH_CACHE, authCache);
        }
        ApacheHttpClient4Executor executor = new ApacheHttpClient4Executor(client, context);
        ResteasyProviderFactory providers = new ResteasyProviderFactory();
        RegisterBuiltin.register(providers);
        XStreamReaderWriter xml = new XStreamReaderWriter();
        xml.setConverters(Lists.<Converter>newArrayList(new DescriptorReader(), new RemoteConfigurationItemConverter(),
                new RemoteTaskConverters.TaskReader(), new RemoteTaskConverters.StepReader()));
        providers.registerProviderInstance(xml);
        URI uri = URI.create(config.getUrl() + contextRoot);
        return RemoteConfigurationItemConverter.resolving(ProxyFactory.create(service, uri, executor, providers), service,
                ProxyFactory.create(RepositoryService.class, uri, executor, providers));
    }

    /** Reads a descriptor as the local type of its name, registering it; null for a type the client does not have. */
    @XStreamProvider(tagName = "descriptor", readable = Descriptor.class)
    static class DescriptorReader implements Converter {

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Type type = Type.valueOf(reader.getAttribute("type"));
            if (!DescriptorRegistry.exists(type)) {
                for (Class<?> clazz : localTypes().getTypesAnnotatedWith(Metadata.class)) {
                    if (Type.valueOf(clazz).equals(type) && ConfigurationItem.class.isAssignableFrom(clazz)) {
                        return DescriptorRegistry.register(clazz.asSubclass(ConfigurationItem.class));
                    }
                }
                logger.warn("The server's type {} is not on the client's classpath", type);
            }
            return DescriptorRegistry.getDescriptor(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("The client does not send descriptors");
        }

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class type) {
            return Descriptor.class.isAssignableFrom(type);
        }
    }

    private static synchronized Scannit localTypes() {
        if (localTypes == null) {
            localTypes = new Scannit(Configuration.config().with(new TypeAnnotationScanner()).scan("com.torrotro"));
        }
        return localTypes;
    }

    private static final Logger logger = LoggerFactory.getLogger(RemoteBooter.class);
}
