/*
 * Rebuilds configuration items from repository nodes by recursion. read makes an instance from the
 * node's type property, then fills each property, calling read again for referenced, parent and
 * child items. One NodeReaderContext is passed through the whole call tree, so an id already built
 * is returned instead of being read again. Artifact data is copied out only when a work dir is
 * given.
 */
package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.local.LocalFile;

/**
 * Reads a CI from its node, the counterpart of NodeWriter: referenced CIs are read too, a
 * containment CI is the parent node and a containment collection the matching child nodes. Passwords
 * are decrypted; string collections and maps become views that keep encrypted values encrypted.
 * With a work dir, an artifact's data is written there as its file (a folder is unzipped).
 */
class NodeReader {

    /**
     * Starts a read with a fresh context, so items are shared only within this one call tree.
     */
    static <T extends ConfigurationItem> T read(Session session, Node node, WorkDir workDir, PasswordEncrypter passwordEncrypter) throws RepositoryException {
        return read(session, node, workDir, new NodeReaderContext(), passwordEncrypter);
    }

    @SuppressWarnings("unchecked")
    static <T extends ConfigurationItem> T read(Session session, Node node, WorkDir workDir, NodeReaderContext context, PasswordEncrypter passwordEncrypter) throws RepositoryException {
        // The node path without its leading slash, which is also the key the context is searched
        // by.
        String id = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
        ConfigurationItem item = context.get(id);
        if (item != null) {
            return (T) item;
        }
        // A node lacking the type property gives null and is rejected just below.
        Descriptor descriptor = descriptorOf(node);
        if (descriptor == null) {
            throw new IllegalStateException("Node " + node.getPath() + " has an unknown configuration item type");
        }
        item = descriptor.newInstance();
        item.setId(id);
        // Registered before any property is read. A cycle, such as a child whose containment
        // property points back to this parent, then stops at the context lookup above instead of
        // recursing forever, and gets this half-built instance.
        context.put(item);
        if (item instanceof BaseConfigurationItem && node.hasProperty("$token")) {
            ((BaseConfigurationItem) item).set$token(node.getProperty("$token").getString());
        }
        // Without a work dir the artifact's file stays unset and its data is not read at all.
        if (item instanceof Artifact && workDir != null && node.hasProperty("$data")) {
            ((Artifact) item).setFile(readData(node, item, workDir));
        }
        // One converter serves all of this item's string sets, lists and maps.
        StringValueConverter converter = new StringValueConverter(passwordEncrypter);
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            // Containment values come from the node tree rather than from a stored property, so
            // they are read even when the node has no property of that name.
            if (pd.isAsContainment()) {
                readContainment(session, node, item, pd, workDir, context, passwordEncrypter);
            } else if (!pd.isTransient() && node.hasProperty(pd.getName())) {
                Property property = node.getProperty(pd.getName());
                pd.set(item, readValue(session, property, pd, workDir, context, passwordEncrypter, converter));
            }
        }
        return (T) item;
    }

    private static Object readValue(Session session, Property property, PropertyDescriptor pd, WorkDir workDir, NodeReaderContext context, PasswordEncrypter passwordEncrypter, StringValueConverter converter) throws RepositoryException {
        switch (pd.getKind()) {
            case SET_OF_STRING:
                // A linked set keeps the stored order and drops repeated values.
                return new SetOfStringView(Sets.newLinkedHashSet(readStrings(property, converter)));
            case LIST_OF_STRING:
                return new ListOfStringView(readStrings(property, converter));
            case MAP_STRING_STRING:
                Map<String, StringValue> map = Maps.newLinkedHashMap();
                for (Map.Entry<String, String> entry : JcrUtils.readMap(property).entrySet()) {
                    map.put(entry.getKey(), converter.convert(entry.getValue()));
                }
                return new MapStringStringView(map);
            case CI:
                // A CI property holds a reference, so getNode gives the target node, which is read
                // through the same context.
                return read(session, property.getNode(), workDir, context, passwordEncrypter);
            case SET_OF_CI:
            case LIST_OF_CI:
                List<ConfigurationItem> cis = Lists.newArrayList();
                for (Value value : property.getValues()) {
                    // Each value is a node identifier, not a path, and is resolved through the
                    // session. Sets and lists alike become a List here.
                    cis.add(read(session, session.getNodeByIdentifier(value.getString()), workDir, context, passwordEncrypter));
                }
                return cis;
            default:
                String text = property.getString();
                // Every other kind is passed on as the stored text. Only a STRING marked as a
                // password is decrypted.
                return pd.getKind() == PropertyKind.STRING && pd.isPassword() ? passwordEncrypter.ensureDecrypted(text) : text;
        }
    }

    private static List<StringValue> readStrings(Property property, StringValueConverter converter) throws RepositoryException {
        List<StringValue> values = Lists.newArrayList();
        for (Value value : property.getValues()) {
            values.add(converter.convert(value.getString()));
        }
        return values;
    }

    /** A containment CI is the parent node, a containment collection the children, of the referenced type. */
    private static void readContainment(Session session, Node node, ConfigurationItem item, PropertyDescriptor pd, WorkDir workDir, NodeReaderContext context, PasswordEncrypter passwordEncrypter) throws RepositoryException {
        // For a single containment CI only the parent node counts, and only if its type fits.
        // Otherwise the property is left unset.
        if (pd.getKind() == PropertyKind.CI) {
            if (isOfType(node.getParent(), pd)) {
                pd.set(item, read(session, node.getParent(), workDir, context, passwordEncrypter));
            }
            return;
        }
        Collection<ConfigurationItem> children = Lists.newArrayList();
        // Each direct child of a fitting type is read, in node order. With no such child, an empty
        // collection is still set.
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            if (isOfType(child, pd)) {
                children.add(read(session, child, workDir, context, passwordEncrypter));
            }
        }
        pd.set(item, children);
    }

    private static boolean isOfType(Node node, PropertyDescriptor pd) throws RepositoryException {
        Descriptor descriptor = descriptorOf(node);
        // A node without a type property never matches.
        return descriptor != null && descriptor.isAssignableTo(pd.getReferencedType());
    }

    private static Descriptor descriptorOf(Node node) throws RepositoryException {
        return node.hasProperty("$configuration.item.type") ? DescriptorRegistry.getDescriptor(node.getProperty("$configuration.item.type").getString()) : null;
    }

    private static LocalFile readData(Node node, ConfigurationItem item, WorkDir workDir) throws RepositoryException {
        // A folder of its own per node, so artifacts with the same file name do not clash.
        LocalFile file = workDir.newFile(node.getIdentifier() + "/" + node.getProperty("$filename").getString());
        InputStream in = node.getProperty("$data").getBinary().getStream();
        try {
            // A folder artifact's data is a zip and is unpacked into a directory at the file's
            // path. Any other artifact's bytes are copied as they are.
            if (item instanceof FolderArtifact) {
                unzip(in, new File(file.getPath()));
            } else {
                OutputStream out = file.getOutputStream();
                try {
                    ByteStreams.copy(in, out);
                } finally {
                    Closeables.closeQuietly(out);
                }
            }
        } catch (IOException e) {
            // Wrapped in the unchecked RuntimeIOException, so the method declares only
            // RepositoryException.
            throw new RuntimeIOException("Cannot write the data of " + item.getId() + " to " + file, e);
        } finally {
            // The binary stream is closed on every path, including after a failed copy or unzip.
            Closeables.closeQuietly(in);
        }
        return file;
    }

    private static void unzip(InputStream in, File folder) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        folder.mkdirs();
        // After getNextEntry, the zip stream yields only the current entry's bytes, so toByteArray
        // reads exactly one file.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File target = new File(folder, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                // A file entry may come before its directory entry, or without one, so its parent
                // directories are created here too.
                target.getParentFile().mkdirs();
                Files.write(ByteStreams.toByteArray(zip), target);
            }
        }
    }
}
