/*
 * Holds only MEDIAN_ALL_TIME, so every config returns this one mode.
 */
package net.speedtest.engine.model;

/**
 * How samples are combined into the reported rate.
 */
public enum ResultMode {
    MEDIAN_ALL_TIME
}
