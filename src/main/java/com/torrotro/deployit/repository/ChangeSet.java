/*
 * Collects the changes one repository call applies together: items to create, to create or update,
 * to update, to move, to rename and to delete, each kind in its own list. Every list starts empty.
 * The adders append to it, while the setters replace the whole list, so anything added to that
 * kind before a set is dropped. Nothing here checks for duplicates, or that an item appears in
 * only one list.
 */
package com.torrotro.deployit.repository;

import java.util.List;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.Tuple;

/**
 * Changes to apply to the repository in one go (see RepositoryService.execute).
 */
public class ChangeSet {

    private List<ConfigurationItem> createCis = Lists.newArrayList();
    private List<ConfigurationItem> createOrUpdateCis = Lists.newArrayList();
    private List<ConfigurationItem> updateCis = Lists.newArrayList();
    private List<Tuple<ConfigurationItem, String>> moveCis = Lists.newArrayList();
    private List<Tuple<String, String>> renameCis = Lists.newArrayList();
    private List<String> deleteCiIds = Lists.newArrayList();

    public List<ConfigurationItem> getCreateCis() {
        // Returns the list itself, so a caller's changes to it change this set.
        return createCis;
    }

    public void setCreateCis(List<ConfigurationItem> createCis) {
        this.createCis = createCis;
    }

    public List<ConfigurationItem> getCreateOrUpdateCis() {
        return createOrUpdateCis;
    }

    public void createOrUpdate(List<ConfigurationItem> cis) {
        createOrUpdateCis.addAll(cis);
    }

    public void createOrUpdate(ConfigurationItem ci) {
        createOrUpdateCis.add(ci);
    }

    public List<ConfigurationItem> getUpdateCis() {
        return updateCis;
    }

    public void setUpdateCis(List<ConfigurationItem> updateCis) {
        this.updateCis = updateCis;
    }

    public List<Tuple<ConfigurationItem, String>> getMoveCis() {
        return moveCis;
    }

    /** The new id is the full id the item gets, not its new parent. */
    public void addMoveCi(ConfigurationItem ci, String newId) {
        // The item object is kept with its target id, so the move sees the item as it is in
        // memory.
        moveCis.add(new Tuple<ConfigurationItem, String>(ci, newId));
    }

    public List<Tuple<String, String>> getRenameCis() {
        return renameCis;
    }

    public void addRenameCi(String id, String newName) {
        // Unlike a move, a rename keeps only the current id and the new name, not the item itself.
        renameCis.add(new Tuple<String, String>(id, newName));
    }

    public List<String> getDeleteCiIds() {
        return deleteCiIds;
    }

    public void setDeleteCiIds(List<String> deleteCiIds) {
        this.deleteCiIds = deleteCiIds;
    }

    public void delete(ConfigurationItem ci) {
        // Only the id is recorded, so the item must not be null, and a later change to the item's
        // id has no effect here.
        deleteCiIds.add(ci.getId());
    }
}
