/*
 * Writes one configuration item into its JCR node. writeBasics stores the type and checks and
 * renews an optimistic-lock token. write then adds artifact data, every non-transient property,
 * and a last-modified time. Properties are mapped by kind: scalars become strings (password
 * strings are encrypted), string collections become multi-valued string properties, CI references
 * become JCR references to the nodes found from the referenced ids, and maps go through JcrUtils.
 * A null value removes the node's property.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.io.Imploder;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.jackrabbit.value.ReferenceValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NodeWriter {

    private final Session session;
    private final ConfigurationItem item;
    private final Node node;
    /**
     * Lets a caller run writeBasics before write without running it twice. A second run would
     * compare the item's token with the fresh UUID just stored and throw ItemConflictException.
     */
    private boolean basicsWritten = false;
    private final PasswordEncrypter passwordEncrypter;

    NodeWriter(Session session, ConfigurationItem item, Node node, PasswordEncrypter passwordEncrypter) {
        this.session = session;
        this.item = item;
        this.node = node;
        this.passwordEncrypter = passwordEncrypter;
    }

    void writeBasics() throws RepositoryException {
        node.setProperty("$configuration.item.type", item.getType().toString());

        if (item instanceof BaseConfigurationItem) {
            // Optimistic lock: the token the client read must equal the one currently on the node.
            String token = ((BaseConfigurationItem) item).get$token();

            // An empty token skips the check; otherwise it must match the token stored on the node.
            if (!Strings.isNullOrEmpty(token) && (!node.hasProperty("$token") || !node.getProperty("$token").getString().equals(token))) {
                throw new ItemConflictException("Repository entity [%s] has been updated since you read it. Please reload the CI from the repository again.", item.getId());
            }

            // A new token on every write rejects stale copies. Example: readers A and B both hold
            // t1; A saves and the node gets t2; B then saves with t1, the tokens differ, and B
            // gets a conflict.
            node.setProperty("$token", UUID.randomUUID().toString());
        }

        basicsWritten = true;
    }

    void write() throws RepositoryException {
        if (!basicsWritten) {
            writeBasics();
        }
        copyData();
        copyValuesIntoNode();
        copyMetadata();
    }

    private void copyData() throws RepositoryException {
        // Only source artifacts with a file get data. The file name is stored next to the binary.
        if (item instanceof SourceArtifact) {
            OverthereFile file = ((Artifact) item).getFile();
            if (file != null) {
                node.setProperty("$filename", file.getName());
                InputStream dataInput;
                // A folder artifact that points at a directory is packed into one byte array by
                // Imploder and stored as a single binary. Any other file is streamed directly.
                if (item instanceof FolderArtifact && file.isDirectory()) {
                    try {
                        byte[] imploded = Imploder.implode(file);
                        dataInput = new ByteArrayInputStream(imploded);
                    } catch (IOException e) {
                        throw new RuntimeIOException("Could not zip up the data in file " + file);
                    }
                } else {
                    dataInput = file.getInputStream();
                }
                try {
                    Binary binary = session.getValueFactory().createBinary(dataInput);
                    node.setProperty("$data", binary);
                } finally {
                    // Closes the stream even if creating or setting the binary fails.
                    Closeables.closeQuietly(dataInput);
                }
            }
        }
    }

    private void copyValuesIntoNode() throws RepositoryException {
        Descriptor ciDescriptor = DescriptorRegistry.getDescriptor(item.getType());

        // Transient properties are left out entirely, so they are neither written nor removed on
        // the node.
        Collection<PropertyDescriptor> propertyDescriptors = Collections2.filter(ciDescriptor.getPropertyDescriptors(), new Predicate<PropertyDescriptor>() {
            @Override
            public boolean apply(PropertyDescriptor input) {
                return !input.isTransient();
            }
        });

        for (PropertyDescriptor pd : propertyDescriptors) {
            // Removing the property on null makes clearing a field in the CI clear it in the
            // repository too.
            if (pd.get(item) == null) {
                removePropertyFromNode(pd);
                continue;
            }

            // Password values are masked in the trace log.
            logger.trace("Writing property [{}] with value [{}]", pd.getFqn(), pd.isPassword() ? "********" : pd.get(item));
            switch (pd.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    copyPrimitivePropertyIntoNode(pd);
                    break;
                case SET_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(pd);
                    break;
                case SET_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                    break;
                case LIST_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(pd);
                    break;
                case LIST_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(pd);
                    break;
                case CI:
                    copyConfigurationItemPropertyIntoNode(pd);
                    break;
                case MAP_STRING_STRING:
                    copyMapPropertyIntoNode(pd);
                    break;
                default:
                    // Any kind without a case above fails the whole write.
                    throw new IllegalArgumentException("Cannot convert property " + pd.getName() + " because it is of unsupported kind " + pd.getKind());
            }
        }
    }

    private void copyMapPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        Map<String, String> value = (Map<String, String>) pd.get(item);

        Map<String, String> toWrite = value;
        if (value instanceof MapStringStringView) {
            Map<String, StringValue> wrapped = ((MapStringStringView) value).getWrapped();
            // Maps.transformValues returns a lazy view, so each StringValue is converted with the
            // encrypter when JcrUtils reads it.
            toWrite = Maps.transformValues(wrapped, StringValueConverter.valueToString(passwordEncrypter));
        }

        JcrUtils.writeMap(node, pd.getName(), toWrite);
    }

    private void copyMetadata() throws RepositoryException {
        node.setProperty("$lastModified", Calendar.getInstance());
    }

    private void removePropertyFromNode(PropertyDescriptor pd) throws RepositoryException {
        try {
            // An absent property raises PathNotFoundException, which is ignored, so removing a
            // property that was never written does nothing.
            node.getProperty(pd.getName()).remove();
        } catch (PathNotFoundException ignored) {
        }
    }

    private void copyPrimitivePropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        // Every scalar is stored as its toString; for example, Integer 8080 becomes "8080".
        String valueAsString = pd.get(item).toString();

        // Only STRING password properties go through the encrypter; other kinds are stored as
        // their plain string.
        if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
            valueAsString = passwordEncrypter.ensureEncrypted(valueAsString);
        }

        node.setProperty(pd.getName(), valueAsString);
    }

    private void copyCollectionOfStringsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        ValueFactory valueFactory = session.getValueFactory();

        StringValueConverter converter = new StringValueConverter(passwordEncrypter);

        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, pd.get(item));


        List<Value> jcrValueList = Lists.newArrayList();

        // A string view is read through its wrapped StringValue elements, converted by the
        // converter. A plain collection must hold String elements only. In both cases values keep
        // the collection's iteration order.
        if (valueAsCollection instanceof AbstractStringView) {
            AbstractStringView view = (AbstractStringView) valueAsCollection;
            for (Object o : view.getWrapped()) {
                if (!(o instanceof StringValue)) {
                    throw new IllegalArgumentException("Element in property " + pd.getName() + " of configuration item " + item.getId() + " is not a StringValue: " + o);
                }

                StringValue stringValue = (StringValue) o;
                jcrValueList.add(valueFactory.createValue(converter.convert(stringValue)));
            }
        } else {
            for (Object each : valueAsCollection) {
                if (!(each instanceof String)) {
                    throw new IllegalArgumentException("Element in property " + pd.getName() + " of repository entity " + item.getId() + " is not a String: " + each);
                }
                String stringValue = (String) each;
                jcrValueList.add(valueFactory.createValue(stringValue));
            }
        }

        Value[] jcrValues = jcrValueList.toArray(new Value[jcrValueList.size()]);
        // An empty collection gives an empty multi-valued property rather than a removal.
        node.setProperty(pd.getName(), jcrValues);
    }

    /**
     * For a property which has a reference to a single CI
     */
    private void copyConfigurationItemPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        // If a CI which is contained into another CI, the containment CI's property should be skipped from JCR writing.
        if (pd.isAsContainment()) {
            return;
        }

        // Find the referenced node and store a reference to it in the property
        String referencedCiId = ((ConfigurationItem) pd.get(item)).getId();
        // The referenced CI's node must already exist at the path derived from its id; otherwise
        // getNode fails with a RepositoryException.
        Node referencedCi = this.session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
        this.node.setProperty(pd.getName(), referencedCi);
    }

    /**
     * For a property which is a collection (list, set) of references to CIs
     */
    private void copyCollectionOfConfigurationItemsPropertyIntoNode(PropertyDescriptor pd) throws RepositoryException {
        // If a CI which is contained into another CI, the containment CI's property should be skipped from JCR writing.
        if (pd.isAsContainment()) {
            return;
        }

        Collection<?> valueAsCollection = convertObjectValueToCollection(pd, pd.get(item));

        List<Value> jcrReferenceList = Lists.newArrayList();

        for (Object each : valueAsCollection) {
            if (!(each instanceof ConfigurationItem)) {
                throw new IllegalArgumentException("Element in property " + pd.getName() +
                        " of repository entity " + item.getId() + " is not a ConfigurationItem: " + each);
            }

            String referencedCiId = ((ConfigurationItem) each).getId();
            Node referencedCi = this.session.getNode(JcrPathHelper.getAbsolutePathFromId(referencedCiId));
            // Each element becomes a reference value to the node of the referenced CI, in the
            // collection's iteration order.
            jcrReferenceList.add(new ReferenceValue(referencedCi));
        }

        Value[] jcrReferenceValues = jcrReferenceList.toArray(new Value[jcrReferenceList.size()]);
        this.node.setProperty(pd.getName(), jcrReferenceValues);
    }


    private Collection<?> convertObjectValueToCollection(PropertyDescriptor pd, Object value) {
        // Collection kinds must hold a Collection; any other value stops the write with a message
        // naming the property and the item.
        if (!(value instanceof Collection<?>)) {
            throw new IllegalArgumentException("Property " + pd.getName() +
                    " of repository entity " + item.getId() + " is not a Collection: " + value);
        }
        return (Collection<?>) value;
    }

    private static final Logger logger = LoggerFactory.getLogger(NodeWriter.class);
}
