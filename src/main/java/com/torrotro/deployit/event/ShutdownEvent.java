package com.torrotro.deployit.event;

/**
 * Published to stop the server.
 */
public class ShutdownEvent {
}
