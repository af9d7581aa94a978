/*
 * Builds the server endpoint URLs by appending a fixed path to the base read from the api.url
 * system property, or to the default in the code when that property is unset.
 */
package com.telrarex.common.app;

public class ApiUrls {
    private static String url(String path) {
        return System.getProperty("api.url", "http://127.0.0.1:8080") + path;
    }

    public static String getPostsUrl() {
        return url("/posts");
    }

    public static String likesUrl() {
        return url("/likes");
    }

    public static String complaintUrl() {
        return url("/complaint");
    }

    public static String commentsUrl() {
        return url("/comments");
    }
}
