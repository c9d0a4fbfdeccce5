package com.torrotro.deployit.booter.remote;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.xml.AbstractConfigurationItemConverter;
import com.torrotro.deployit.engine.xml.XStreamProvider;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Configuration items on the client: references are written by id, as the server reads them; read references are
 * set once the call that read them has returned (see {@link #resolving}): to the item of that id read in the same
 * call, or else to the item read from the server's repository.
 */
@XStreamProvider(tagName = "configuration-item", readable = ConfigurationItem.class)
public class RemoteConfigurationItemConverter extends AbstractConfigurationItemConverter {

    /** The items read, and the references still to set, in the call in progress on this thread. */
    private static final ThreadLocal<Map<String, ConfigurationItem>> READ = new ThreadLocal<Map<String, ConfigurationItem>>();
    private static final ThreadLocal<List<Reference>> REFERENCES = new ThreadLocal<List<Reference>>();

    @Override
    protected void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        writer.addAttribute("ref", ((ConfigurationItem) value).getId());
    }

    @Override
    protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        for (Object ci : (Collection<?>) value) {
            writer.startNode("ci");
            writer.addAttribute("ref", ((ConfigurationItem) ci).getId());
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ConfigurationItem ci = (ConfigurationItem) super.unmarshal(reader, context);
        if (READ.get() != null) {
            READ.get().put(ci.getId(), ci);
        }
        return ci;
    }

    @Override
    protected void readCiProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        addReference(ci, propertyDescriptor, Collections.singletonList(reader.getAttribute("ref")));
    }

    @Override
    protected void readCollectionOfCiProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        List<String> ids = Lists.newArrayList();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            ids.add(reader.getAttribute("ref"));
            reader.moveUp();
        }
        addReference(ci, propertyDescriptor, ids);
    }

    private static void addReference(ConfigurationItem ci, PropertyDescriptor propertyDescriptor, List<String> ids) {
        if (REFERENCES.get() != null) {
            REFERENCES.get().add(new Reference(ci, propertyDescriptor, ids));
        }
    }

    /**
     * The service, whose calls set the references of the items they read; the items that the call did not read come
     * from the repository (with their own references, and so on).
     */
    @SuppressWarnings("unchecked")
    static <T> T resolving(final T service, Class<T> type, final RepositoryService repository) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                boolean outermost = READ.get() == null;
                if (outermost) {
                    READ.set(Maps.<String, ConfigurationItem>newHashMap());
                    REFERENCES.set(Lists.<Reference>newArrayList());
                }
                try {
                    Object result = method.invoke(service, args);
                    // a repository read adds the references of the item read to the list
                    for (int i = 0; outermost && i < REFERENCES.get().size(); i++) {
                        REFERENCES.get().get(i).resolve(repository);
                    }
                    return result;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    if (outermost) {
                        READ.remove();
                        REFERENCES.remove();
                    }
                }
            }
        });
    }

    private static class Reference {
        private final ConfigurationItem owner;
        private final PropertyDescriptor property;
        private final List<String> ids;

        Reference(ConfigurationItem owner, PropertyDescriptor property, List<String> ids) {
            this.owner = owner;
            this.property = property;
            this.ids = ids;
        }

        void resolve(RepositoryService repository) {
            List<ConfigurationItem> cis = Lists.newArrayList();
            for (String id : ids) {
                ConfigurationItem ci = READ.get().get(id);
                cis.add(ci != null ? ci : repository.read(id));
            }
            property.set(owner, property.getKind() == PropertyKind.CI ? cis.get(0) : cis);
        }
    }
}
