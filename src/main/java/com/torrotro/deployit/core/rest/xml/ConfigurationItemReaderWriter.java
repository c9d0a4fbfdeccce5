/*
 * Reads configuration items from XML through XStream in two phases: property readers fill in
 * strings, string collections and string maps at once, but CI-valued properties are only recorded
 * as pending references. Each unmarshalled CI is stored by id in a per-thread map. The pending
 * references go into a per-thread list. postProcess must run after every unmarshal of one
 * deserialization. It resolves each reference, preferring a CI from the same document over a
 * repository read, and then empties both thread-locals. If postProcess is not reached, clear
 * should be called so a pooled thread does not carry stale CIs into its next request.
 */
package com.torrotro.deployit.core.rest.xml;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.xml.ConfigurationItemWriter;
import com.torrotro.deployit.engine.xml.XStreamProvider;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.EncryptedDictionary;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.StringValueConverter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@XStreamProvider(tagName = "configuration-item", readable = ConfigurationItem.class)
public class ConfigurationItemReaderWriter
            extends ConfigurationItemWriter {

    /**
     * Used only by the reference objects, which read any CI that the current deserialization did
     * not produce.
     */
    private final RepositoryService repository;

    /**
     * Turns raw element text into StringValue instances, and is built from the inherited
     * passwordEncrypter.
     */
    private final StringValueConverter converter;

    @Autowired
    public ConfigurationItemReaderWriter(RepositoryService repository) {
        this.repository = repository;
        this.converter = new StringValueConverter(passwordEncrypter);
    }

    /**
     * Per-thread map from id to every CI unmarshalled so far. Because initialValue supplies a
     * fresh empty map, the first get after remove starts clean.
     */
    static final ThreadLocal<Map<String, ConfigurationItem>> DESERIALIZATION_CONTEXT =
            new ThreadLocal<Map<String, ConfigurationItem>>() {

                @Override
                protected Map<String, ConfigurationItem> initialValue() {
                    return Maps.newHashMap();
                }
            };

    /**
     * Per-thread queue of deferred CI assignments, resolved in insertion order by postProcess.
     */
    static final ThreadLocal<List<Reference>> DESERIALIZATION_REFERENCES = new ThreadLocal<List<Reference>>() {

        @Override
        protected List<Reference> initialValue() {
            return Lists.newArrayList();
        }
    };

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor,
                HierarchicalStreamReader reader) {
        // Password values pass through ensureDecrypted before being set. Every other string goes
        // to the superclass handling.
        if (propertyDescriptor.isPassword()) {
            propertyDescriptor.set(configurationItem, passwordEncrypter.ensureDecrypted(reader.getValue()));
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }

    @SuppressWarnings("unchecked")
    protected void readCollectionOfStringProperty(ConfigurationItem configurationItem,
                PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        // SET_OF_STRING gets a hash set, so repeated values collapse. Every other kind gets a list
        // that keeps order and duplicates.
        Collection<StringValue> strings =
                    propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING ? Sets.<StringValue> newHashSet()
                        : Lists.<StringValue> newArrayList();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Each child element contributes its text as one entry. The child element's name is
            // ignored.
            strings.add(converter.convert(reader.getValue()));
            reader.moveUp();
        }

        // The same kind test as above chooses the view, which is what keeps the unchecked casts
        // valid.
        propertyDescriptor.set(
                    configurationItem,
                    propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING ? new SetOfStringView(
                                (Set<StringValue>) strings) : new ListOfStringView((List<StringValue>) strings));
    }

    protected void readMapStringStringProperty(ConfigurationItem configurationItem,
                PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        Map<String, StringValue> map = Maps.newHashMap();
        // True only when the CI's type equals the EncryptedDictionary type. The flag is handed to
        // the converter for every value.
        boolean encrypt = configurationItem.getType().equals(Type.valueOf(EncryptedDictionary.class));
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // The key comes from the key attribute. A repeated key overwrites the earlier entry,
            // so the last one wins.
            map.put(reader.getAttribute("key"), converter.convert(reader.getValue(), encrypt));
            reader.moveUp();
        }
        propertyDescriptor.set(configurationItem, new MapStringStringView(map));
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The superclass builds the CI and drives the read hooks below, so CI properties are still
        // unresolved at this point.
        ConfigurationItem ci = (ConfigurationItem) super.unmarshal(reader, context);

        if (ci instanceof DerivedArtifact) {
            // Derived files are only created when a workdir is available.
            if (WorkdirHolder.get() != null) {
                logger.trace("Setting DerivedFile on {}", ci.getId());
                ((DerivedArtifact) ci).setFile(DerivedArtifactFile.create((DerivedArtifact) ci));
            }
        }

        // Registering by id lets references read earlier or later in the same document resolve to
        // this instance. A second CI with the same id replaces the first.
        DESERIALIZATION_CONTEXT.get().put(ci.getId(), ci);
        return ci;
    }

    protected void readCiProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor,
                HierarchicalStreamReader reader) {
        // Only the id is kept, because the target may appear later in the document and cannot be
        // looked up yet.
        String id = reader.getAttribute("ref");
        DESERIALIZATION_REFERENCES.get().add(
                    new ConfigurationItemReference(id, configurationItem, propertyDescriptor, repository));

    }

    protected void readCollectionOfCiProperty(ConfigurationItem configurationItem,
                PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        // LIST_OF_CI keeps ids in order with duplicates. Any other kind collects them into a set.
        Collection<String> cis = null;
        if (propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
            cis = Lists.newArrayList();
        } else {
            cis = Sets.newHashSet();
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            cis.add(reader.getAttribute("ref"));
            reader.moveUp();
        }
        DESERIALIZATION_REFERENCES.get().add(
                    new ConfigurationItemsReference(cis, configurationItem, propertyDescriptor, repository));
    }

    /**
     * Resolving only after all unmarshalling means forward references find their targets. The
     * finally block removes both thread-locals even when a resolve throws.
     */
    static void postProcess() {
        try {
            for (Reference reference : DESERIALIZATION_REFERENCES.get()) {
                reference.resolve();
            }
        } finally {
            clear();
        }
    }

    /**
     * Removes, rather than empties, both per-thread values, so the next get starts from new
     * initial values.
     */
    public static void clear() {
        ConfigurationItemReaderWriter.DESERIALIZATION_REFERENCES.remove();
        ConfigurationItemReaderWriter.DESERIALIZATION_CONTEXT.remove();
    }

    /**
     * A deferred property assignment, created while reading and carried out once every CI of the
     * document is known.
     */
    interface Reference {

        void resolve();

    }

    /**
     * Assigns a single CI-valued property from one recorded id.
     */
    private static class ConfigurationItemReference
            implements Reference {
        private String id;

        private ConfigurationItem owner;

        private PropertyDescriptor property;

        private RepositoryService repository;

        private ConfigurationItemReference(String id, ConfigurationItem owner, PropertyDescriptor property,
                    RepositoryService repository) {
            this.id = id;
            this.owner = owner;
            this.property = property;
            this.repository = repository;
        }

        @Override
        public void resolve() {
            ConfigurationItem ci = null;
            // The document's own CI wins over the repository copy. For example, id "x" present in
            // both resolves to the instance just unmarshalled.
            if (DESERIALIZATION_CONTEXT.get().containsKey(id)) {
                ci = DESERIALIZATION_CONTEXT.get().get(id);
            } else {
                // Fallback read uses the current workdir, which may be null.
                ci = repository.read(id, WorkdirHolder.get());
            }

            property.set(owner, ci);
        }
    }

    /**
     * Assigns a list- or set-valued CI property from the recorded ids.
     */
    private static class ConfigurationItemsReference
            implements Reference {
        private Collection<String> ids;

        private ConfigurationItem owner;

        private PropertyDescriptor property;

        private RepositoryService repository;

        private ConfigurationItemsReference(Collection<String> ids, ConfigurationItem owner,
                    PropertyDescriptor property, RepositoryService repository) {
            this.ids = ids;
            this.owner = owner;
            this.property = property;
            this.repository = repository;
        }

        @Override
        public void resolve() {
            Collection<ConfigurationItem> cis = null;
            // The container is rebuilt by kind. For example, a LIST_OF_CI with ids a, b, a yields
            // three entries in that order, while a set kind keeps one instance per distinct CI.
            if (property.getKind() == PropertyKind.LIST_OF_CI) {
                cis = Lists.newArrayList();
            } else {
                cis = Sets.newHashSet();
            }

            for (String id : ids) {
                // Each id is looked up independently, so one collection can mix CIs from the
                // document with CIs read from the repository.
                if (DESERIALIZATION_CONTEXT.get().containsKey(id)) {
                    cis.add(DESERIALIZATION_CONTEXT.get().get(id));
                } else {
                    cis.add(repository.read(id, WorkdirHolder.get()));
                }
            }
            property.set(owner, cis);
        }

    }

    /**
     * Used for the trace message when a derived file is attached.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationItemReaderWriter.class);

}
