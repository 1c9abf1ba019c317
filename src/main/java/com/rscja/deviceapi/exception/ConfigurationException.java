package com.rscja.deviceapi.exception;

/**
 * Declared by the builder methods of DeviceConfiguration.
 */
public class ConfigurationException extends Exception {
}
