/*
 * Holds only RAM_STORAGE; TransferManager keeps the upload body in a byte array in memory.
 */
package net.speedtest.engine.model;

/**
 * Where upload data is held.
 */
public enum StorageMode {
    RAM_STORAGE
}
