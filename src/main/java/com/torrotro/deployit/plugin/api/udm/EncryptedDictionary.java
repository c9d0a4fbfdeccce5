/*
 * Dictionary subtype whose entries are stored encrypted; it adds no members.
 */
package com.torrotro.deployit.plugin.api.udm;

@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "A dictionary whose values are stored encrypted")
public class EncryptedDictionary extends Dictionary {
}
