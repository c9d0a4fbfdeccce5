/*
 * Common state of configuration items: the repository id, the type taken from the runtime class,
 * and an optimistic-lock token.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public abstract class BaseConfigurationItem implements ConfigurationItem {

    private String id;

    /**
     * Uses getClass(), so each instance gets its concrete subclass's type rather than this base
     * class's.
     */
    private Type type = Type.valueOf(getClass());

    /** The repository's optimistic-lock token of the version this item was read from. */
    private String $token;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        // Takes the text after the last slash: "Environments/dev/web" gives "web"; an id without a
        // slash comes back whole.
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return type;
    }

    public String get$token() {
        return $token;
    }

    public void set$token(String token) {
        this.$token = token;
    }
}
