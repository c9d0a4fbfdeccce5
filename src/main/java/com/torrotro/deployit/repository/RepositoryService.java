package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * This service is used to read and write {@code ConfigurationItem}s from/to the repository database.
 */
public interface RepositoryService {

    /**
     * Answers presence by id alone; unlike the read overloads, it has no type parameter and no
     * lazy or work-directory option.
     */
    boolean exists(String id);

    /**
     * Read the {@code ConfigurationItem} with id {@code id} from the repository.
     *
     * @param id Id of the {@code ConfigurationItem} to read.
     * @param <T> the type
     * @return the CI
     */
    <T extends ConfigurationItem> T read(String id);

    /**
     * Read the {@code ConfigurationItem} with id {@code id} from the repository and put the
     * working directory in {@code workDir}.
     *
     * @param id Id of the {@code ConfigurationItem} to read.
     * @param workDir the work directory
     * @param <T> the type
     * @return the CI
     */
    <T extends ConfigurationItem> T read(String id, WorkDir workDir);

    /**
     * Create a list of CIs in the repository.
     *
     * @param configurationItems the CIs
     * @param <T> the type
     */
    <T extends ConfigurationItem> void create(T... configurationItems);


    /**
     * Update a list of CIs in the repository.
     *
     * @param configurationItems the CIs
     * @param <T> the type
     */
    <T extends ConfigurationItem> void update(T... configurationItems);

    <T extends ConfigurationItem> void move(T item, String newParentId);

    /**
     * Creates or updates a ConfigurationItem in the repository.
     *
     * @param configurationItems the CIs
     * @param <T> the type
     */
    <T extends ConfigurationItem> void createOrUpdate(T... configurationItems);


    /**
     * Takes an id and a bare new name, not a target id; moving under another parent goes through
     * move, which takes the item itself and the new parent id.
     */
    void rename(String id, String newName);

    /**
     * Remove the repository items.
     *
     * @param ids the IDs of the items to delete
     */
    void delete(String... ids);

    /**
     * Applies a whole ChangeSet in one call, unlike the single-purpose create, update and delete
     * varargs methods.
     */
    void execute(ChangeSet changeSet);

    /**
     * Takes the same ChangeSet type as execute and declares the two checked integrity exceptions,
     * so a set can be checked without being applied.
     */
    void checkReferentialIntegrity(ChangeSet changeSet) throws ItemInUseException, ItemAlreadyExistsException;

    /**
     * Retrieve the CIs which match the given query.
     *
     * @param searchParameters the search parameters
     * @return the matching configuration item data
     */
    List<ConfigurationItemData> list(SearchParameters searchParameters);

    /**
     * Retrieve all the entities and their corresponding properties.
     *
     * @param searchParameters The parameters used to search for entities.
     * @param <T> the type
     * @return the matching configuration items
     */
    <T extends ConfigurationItem> List<T> listEntities(SearchParameters searchParameters);

    /**
     * Retrieve the version history CI with a given id.
     *
     * @param id The id of the CI for which to retrieve history details
     * @param <T> the type
     * @return the versions of the CI
     */
    <T extends ConfigurationItem> List<T> getVersionHistory(String id);

    /**
     * Read the {@code ConfigurationItem} with id {@code id} from the repository.
     *
     * @param id Id of the {@code ConfigurationItem} to read.
     * @param lazy Indicates whether all properties must be eagerly fetched or only containment properties
     * @param <T> the type
     * @return the CI
     */
    <T extends ConfigurationItem> T read(String id, boolean lazy);

    /**
     * Read the {@code ConfigurationItem} with id {@code id} from the repository and put the
     * working directory in {@code workDir}.
     *
     * @param id Id of the {@code ConfigurationItem} to read.
     * @param workDir the work directory
     * @param lazy Indicates whether all properties must be eagerly fetched or only containment properties
     * @param <T> the type
     * @return the CI
     */
    <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean lazy);

}
