/*
 * The kinds of value a configuration item property can hold, as reported in a property descriptor.
 */
package com.torrotro.deployit.core.api.dto;

public enum ConfigurationItemPropertyKind {
    BOOLEAN, INTEGER, STRING, ENUM, CI, SET_OF_STRING, SET_OF_CI, LIST_OF_STRING, LIST_OF_CI, MAP_STRING_STRING
}
