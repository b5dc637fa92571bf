/*
 * Performs one HTTP GET per call and checks only the status code; the response body is never read.
 */
package com.tmed.notification.archive.systemreport;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Sends system report requests over HTTP.
 */
public class SysReportHandler {

    /**
     * A GET of url, through proxy where one is given; throws when it fails or the answer is an
     * HTTP error.
     */
    public static void sendHttp(String caller, URL url, Proxy proxy) throws Exception {
        HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        try {
            int code = con.getResponseCode();
            // Codes 400 and above fail with caller, URL, code and reason in the message, while 1xx
            // to 3xx pass; a connection that cannot be made throws from getResponseCode itself.
            if (code >= 400) {
                throw new Exception(caller + ": " + url + " answered HTTP " + code + " " + con.getResponseMessage());
            }
        } finally {
            con.disconnect();
        }
    }
}
