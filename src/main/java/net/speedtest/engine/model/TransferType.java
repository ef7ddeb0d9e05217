/*
 * TransferManager uses it to pick GET or POST and to match a cancel to the running transfer.
 */
package net.speedtest.engine.model;

/**
 * The direction of a transfer.
 */
public enum TransferType {
    DOWNLOAD, UPLOAD
}
