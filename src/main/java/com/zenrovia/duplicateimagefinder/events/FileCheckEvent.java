/*
 * Immutable message that carries one visited path from the scan to event-bus subscribers.
 */
package com.zenrovia.duplicateimagefinder.events;

/**
 * Posted for each path the scan visits.
 */
public class FileCheckEvent {
    private final String fileName;

    public FileCheckEvent(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
