/*
 * Holds only PASSIVE, so every config returns this one mode.
 */
package net.speedtest.engine.model;

/**
 * How the data connection is opened.
 */
public enum ProtocolMode {
    PASSIVE
}
