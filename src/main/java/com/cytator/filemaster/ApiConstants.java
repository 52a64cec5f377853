/*
 * Builds every server address from one port read when the class loads, so all URLs here share it;
 * setting the property later has no effect.
 */
package com.cytator.filemaster;

/**
 * Addresses of the app's config and user server. They point at this machine; the port comes from
 * the system property "filemaster.server.port" (default 8765), which stubserver.StubServer uses too.
 */
public final class ApiConstants {

    /**
     * Integer.getInteger falls back to 8765 when the property is unset or is not a valid integer.
     */
    public static final int PORT = Integer.getInteger("filemaster.server.port", 8765);

    private static final String BASE_URL = "http://localhost:" + PORT;

    /**
     * Posted by LoadingActivity: imei and appId; the reply carries shortcutIcon.
     */
    public static final String CONFIG_URL = BASE_URL + "/config";

    /**
     * Posted by OverviewActivity: imei, token, channel and appId; the reply carries the user info.
     */
    public static final String USER_URL = BASE_URL + "/user";
}
