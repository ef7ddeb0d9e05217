/*
 * TransferManager reports every failed transfer, whatever the cause, as CONNECTION_ERROR.
 */
package net.speedtest.engine.model;

/**
 * Why a transfer failed.
 */
public enum SpeedTestError {
    CONNECTION_ERROR
}
