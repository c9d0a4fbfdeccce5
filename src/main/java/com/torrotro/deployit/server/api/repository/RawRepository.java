package com.torrotro.deployit.server.api.repository;

import java.util.List;

import javax.jcr.Node;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Direct access to the repository's nodes, for upgrades.
 */
public interface RawRepository {

    Node read(String absPath);

    List<Node> findNodesByType(Type type);
}
