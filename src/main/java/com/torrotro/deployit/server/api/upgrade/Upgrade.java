package com.torrotro.deployit.server.api.upgrade;

import com.torrotro.deployit.server.api.repository.RawRepository;

/**
 * A change to the repository that brings a component up to {@link #upgradeVersion()}. The
 * Upgrader finds the subclasses on the classpath and builds them as Spring beans.
 */
public abstract class Upgrade implements Comparable<Upgrade> {

    public abstract boolean doUpgrade(RawRepository repository) throws UpgradeException;

    public abstract Version upgradeVersion();

    /**
     * True when the repository holds an older version of this upgrade's component.
     */
    public boolean shouldBeApplied(Version repoVersion) {
        return upgradeVersion().getComponent().equals(repoVersion.getComponent()) && upgradeVersion().compareTo(repoVersion) > 0;
    }

    @Override
    public int compareTo(Upgrade other) {
        return upgradeVersion().compareTo(other.upgradeVersion());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + upgradeVersion() + "]";
    }
}
