/*
 * A JUnit rule: before runs ahead of each test and after runs once the test ends, even when it
 * fails, so every test gets its own server. With the no-argument constructor the name is null and
 * no login happens.
 */
package com.norlarix;

import com.norlarix.stubserver.ApiServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;

/**
 * A test's own API stand-in: started, with the app pointed at it, before the test (AppHost.startStandIn),
 * the user logged in when one is named, and stopped after it.
 */
public final class StandIn extends ExternalResource {
    private final String name, password;
    private ApiServer server;

    public StandIn() {
        this(null, null);
    }

    public StandIn(String name, String password) {
        this.name = name;
        this.password = password;
    }

    @Override
    protected void before() throws IOException, ReflectiveOperationException {
        server = AppHost.startStandIn();
        if (name != null) {
            AppHost.logIn(name, password);
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Null until before has run.
     */
    public ApiServer server() {
        return server;
    }
}
