/*
 * One eagerly built instance holds both settings. init overwrites both fields on every call, so
 * the latest call wins and the getters return whatever it stored.
 */
package com.selrotia.androidsdk;

/**
 * The SDK's settings: the GCM sender id the registration service asks the instance id for, and
 * the address SelrotiaEventSender sends token events to. Both stay null until init is called.
 */
public class SelrotiaConfig {

    private static final SelrotiaConfig instance = new SelrotiaConfig();

    private String senderId;
    private String eventsUrl;

    public static SelrotiaConfig getInstance() {
        return instance;
    }

    /**
     * Static, and it writes into the same shared instance that the getters read.
     */
    public static void init(String senderId, String eventsUrl) {
        instance.senderId = senderId;
        instance.eventsUrl = eventsUrl;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getEventsUrl() {
        return eventsUrl;
    }
}
