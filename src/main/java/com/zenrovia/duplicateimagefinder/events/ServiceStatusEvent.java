/*
 * Wraps one service state, chosen from a fixed set of values, in a small event object with a
 * public, changeable field.
 */
package com.zenrovia.duplicateimagefinder.events;

public class ServiceStatusEvent {

    public enum STATUS {
        RUNNING, FINISHED, NOT_STARTED, STOP_IT, INTERRUPTED
    }

    public STATUS status;

    public ServiceStatusEvent(ServiceStatusEvent.STATUS status) {
        this.status = status;
    }
}
