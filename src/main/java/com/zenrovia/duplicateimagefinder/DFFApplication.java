/*
 * Application class that owns the process-wide event bus and re-arms the daily scan alarm whenever
 * the process is created.
 */
package com.zenrovia.duplicateimagefinder;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.zenrovia.duplicateimagefinder.alarm.AlarmReceiver;

/**
 * Holds the one event bus; any thread may post, as the scan does from its worker. Sets the
 * scheduled scan's alarm.
 */
public class DFFApplication extends Analytics {
    /**
     * Otto delivers an event on the thread that posted it, so subscribers reached from the scan
     * worker must move UI work to the main thread themselves.
     */
    private static final Bus eventBus = new Bus(ThreadEnforcer.ANY);

    public static Bus getEventBus() {
        return eventBus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmReceiver.setAlarm(this);
    }
}
