/*
 * Turns configuration item DTOs back into live configuration items. Each item is built through its
 * type's descriptor, and its property values are copied across with a conversion chosen by
 * property kind. References to other items are resolved by id through a context map shared across
 * one top-level read. An entry in that map holds either a DTO not yet read (left) or an item
 * already built (right); ids not in the map are loaded from the repository service and cached
 * there. Artifact uploads are also written as files into the given work directory.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.OutputSupplier;
import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.util.Either;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.local.LocalFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

@Component
public class ConfigurationItemDtoReader {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationItemDtoReader.class);

    /**
     * Reads with a null work directory. A derived artifact therefore gets no derived file, and
     * referenced items are read from the repository with a null work directory.
     */
    public <T extends ConfigurationItem> T read(ConfigurationItemDto dto) {
        return read(dto, null);
    }

    public <T extends ConfigurationItem> T read(ConfigurationItemDto dto, WorkDir workDir) {
        return read(dto, workDir, Maps.<String, Either<ConfigurationItemDto, ConfigurationItem>>newHashMap());
    }

    private <T extends ConfigurationItem> T read(ConfigurationItemDto dto, WorkDir workDir, Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        checkNotNull(dto, "dto");
        checkNotNull(dto.getId(), "dto.id");
        Type type = Type.valueOf(dto.getType());
        // Fails the check for an unknown type name before any instance is created.
        checkArgument(type.exists(), "Type %s does not exist", type);
        Descriptor descriptor = type.getDescriptor();
        ConfigurationItem configurationItem = descriptor.newInstance();
        configurationItem.setId(dto.getId());
        // Registering the item before its values are copied lets a property that refers back to
        // this id, directly or through a cycle, resolve to this same instance instead of reading
        // the DTO again. It also replaces a left DTO entry under the same key, so later lookups
        // get the built item.
        context.put(configurationItem.getId(), Either.<ConfigurationItemDto, ConfigurationItem>right(configurationItem));
        // DTO values that are null or absent are skipped, so those properties keep what
        // newInstance gave them.
        copyValues(dto, configurationItem, descriptor, workDir, context);
        // Runs after copyValues, so the derived file is created from an item whose properties are
        // already set. With no work directory this step is skipped.
        if (configurationItem instanceof DerivedArtifact && workDir != null) {
            logger.trace("Setting DerivedFile on {}", dto.getId());
            ((DerivedArtifact) configurationItem).setFile(DerivedArtifactFile.create((DerivedArtifact) configurationItem));
        }
        // Unchecked cast: a caller that expects a narrower type than the DTO's type fails with
        // ClassCastException at its assignment.
        return (T) configurationItem;
    }

    /**
     * The work directory must be non-null, because the uploaded bytes go into a new file there.
     * The DTO's artifact must be of an Artifact type, or the assignment on the next line fails its
     * cast.
     */
    public ConfigurationItem read(ArtifactAndData dto, WorkDir workDir) {
        checkNotNull(dto, "dto");
        Artifact artifact = read(dto.getArtifact(), workDir);
        artifact.setFile(readArtifactData(dto, workDir));
        return artifact;
    }

    private LocalFile readArtifactData(ArtifactAndData dto, WorkDir workDir) {
        checkArgument(dto.getArtifact().getFilename() != null, "The filename for the artifact should not be null");
        // The name must be bare so the file lands directly in the work directory. For example,
        // "app.war" passes, while "lib/app.war", "..\\app.war", "." and ".." are rejected.
        checkArgument(isPlainFileName(dto.getArtifact().getFilename()), "The filename for the artifact should be a plain file name: %s", dto.getArtifact().getFilename());
        final LocalFile localFile = workDir.newFile(dto.getArtifact().getFilename());
        try {
            ByteStreams.write(dto.getData(), new OutputSupplier<OutputStream>() {
                @Override
                public OutputStream getOutput() throws IOException {
                    return localFile.getOutputStream();
                }
            });
        } catch (IOException e) {
            // The IOException is not attached as the cause, so only this message reaches the
            // caller.
            throw new RuntimeException("Could not write Artifact data for " + dto.getArtifact().getId() + " to " + localFile);
        }
        return localFile;
    }

    private static boolean isPlainFileName(String filename) {
        return !filename.contains("/") && !filename.contains("\\") && !filename.equals(".") && !filename.equals("..");
    }

    private void copyValues(RepositoryObject dto, ConfigurationItem configurationItem, Descriptor descriptor, WorkDir workDir, Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
            Object value = dto.getValues().get(property.getName());
            // Because nulls are skipped here, convertValueIfNecessary never receives a null value.
            if (value == null) continue;
            property.set(configurationItem, convertValueIfNecessary(value, property, workDir, context));
        }
    }

    /**
     * Maps a raw DTO value to the form the property holds. A kind not listed in the switch yields
     * null, which is then set on the item.
     */
    private Object convertValueIfNecessary(Object value, PropertyDescriptor property, WorkDir workDir, Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        Object converted = null;
        switch (property.getKind()) {
            case STRING:
                if (property.isPassword()) {
                    // Password strings may arrive encrypted; the item holds the decrypted text,
                    // and the writer encrypts it again on the way out.
                    converted = PasswordEncrypter.getInstance().ensureDecrypted((String) value);
                    break;
                }
                // FALLTHROUGH
            case BOOLEAN: //fall through
            case INTEGER: //fall through
            case ENUM:
                converted = value;
                break;
            case SET_OF_STRING:
                converted = handleSetOfString(value);
                break;
            case SET_OF_CI:
                converted = Sets.newHashSet(handleCollectionOfConfigurationItem(value, workDir, context));
                break;
            case LIST_OF_STRING:
                converted = handleListOfString(value);
                break;
            case LIST_OF_CI:
                converted = Lists.newArrayList(handleCollectionOfConfigurationItem(value, workDir, context));
                break;
            case CI:
                // A single reference arrives as the id string of the other item.
                converted = handleConfigurationItem((String) value, workDir, context);
                break;
            case MAP_STRING_STRING:
                // The map is copied, so the item does not share the DTO's map instance.
                converted = (value != null) ? Maps.newHashMap((Map<String, String>) value) : null;
                break;
        }
        return converted;
    }

    private Collection<ConfigurationItem> handleCollectionOfConfigurationItem(Object value, WorkDir workDir, Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        Collection<ConfigurationItem> collectionOfCi = Lists.newArrayList();
        // The value must be a collection of id strings. Each id is resolved in its original order
        // before the caller turns the results into a set or list.
        for (String id : (Collection<String>) value) {
            collectionOfCi.add(handleConfigurationItem(id, workDir, context));
        }
        return collectionOfCi;
    }

    private ConfigurationItem handleConfigurationItem(String id, WorkDir workDir, Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        // The lookup order matters. A left entry is a DTO from the same batch and is read now,
        // which swaps it to right. A right entry is returned as is. Only an unknown id goes to the
        // repository.
        if (context.containsKey(id)) {
            Either<ConfigurationItemDto, ConfigurationItem> entry = context.get(id);
            if(entry.getLeft() != null) {
                return read(entry.getLeft(), workDir, context);
            }
            return entry.getRight();
        } else {
            ConfigurationItem ci = RepositoryServiceHolder.getRepositoryService().read(id, workDir);
            // Cached under the item's own id, so a later reference to that id in the same read
            // reuses this instance.
            context.put(ci.getId(), Either.<ConfigurationItemDto, ConfigurationItem>right(ci));
            return ci;
        }
    }

    /**
     * Any Collection is accepted and copied. For example, ["a","b","a"] becomes a set of two
     * strings. A non-collection value throws IllegalStateException.
     */
    private Set<String> handleSetOfString(Object value) {
        if (value instanceof Set) {
            return Sets.newHashSet((Set<String>) value);
        }
        if (value instanceof Collection) {
            return Sets.newHashSet((Collection<String>) value);
        }
        throw new IllegalStateException("Did not get a Set of String or other Collection type, but a: " + value);
    }

    /**
     * The copy keeps the order and duplicates of the incoming collection.
     */
    private List<String> handleListOfString(Object value) {
        if (value instanceof List) {
            return Lists.newArrayList((List<String>) value);
        }
        if (value instanceof Collection) {
            return Lists.newArrayList((Collection<String>) value);
        }
        throw new IllegalStateException("Did not get a List of String or other Collection type, but a: " + value);
    }


    public List<ConfigurationItem> read(ConfigurationItemDtos dtos) {
        return read(dtos.getObjects());
    }

    /**
     * Same as the list read below with a null work directory.
     */
    public List<ConfigurationItem> read(List<ConfigurationItemDto> objects) {
        return read(objects, null);
    }

    /**
     * Every DTO goes into the context first. A reference to a DTO later in the list therefore
     * reads that DTO rather than the repository, and the list holds that same item. Results keep
     * the input order.
     */
    public List<ConfigurationItem> read(List<ConfigurationItemDto> objects, WorkDir workDir) {
        List<ConfigurationItem> configurationItems = Lists.newArrayList();
        Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context = buildContext(objects);
        for (ConfigurationItemDto dto : objects) {
            // Calling handleConfigurationItem rather than read returns an item already built as a
            // reference from an earlier DTO, instead of building it twice.
            configurationItems.add(handleConfigurationItem(dto.getId(), workDir, context));
        }
        return configurationItems;
    }

    private Map<String, Either<ConfigurationItemDto, ConfigurationItem>> buildContext(List<ConfigurationItemDto> objects) {
        Map<String, Either<ConfigurationItemDto, ConfigurationItem>> ciMap = Maps.newHashMap();
        for (ConfigurationItemDto object : objects) {
            // With duplicate ids the later DTO overwrites the earlier one. A list with two DTOs of
            // id "X" therefore yields the item built from the second DTO, twice in the result.
            ciMap.put(object.getId(), Either.<ConfigurationItemDto, ConfigurationItem>left(object));
        }
        return ciMap;
    }
}
