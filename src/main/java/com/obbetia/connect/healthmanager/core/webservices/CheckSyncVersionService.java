/*
 * Sends Constants.syncVersion, URL-encoded, as the deviceSyncVersion query parameter of a GET to
 * GetCheckSyncVersion. It returns the raw response body and leaves its meaning to the caller. The
 * stream and connection are released in finally.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSyncVersionService
{
    private static final Logger log = LoggerFactory.getLogger(CheckSyncVersionService.class);

    public static String callWebErvice() throws IOException
    {
        InputStream is = null;
        HttpURLConnection conn = null;
        String response = "";
        try
        {
            // Encoding keeps the version intact in the query string; a space, for example, becomes
            // "+", so "1.2 beta" is sent as "1.2+beta".
            String url = Constants.SERVER_ROOT + "/BHMCWebAPI/Synchronization/GetCheckSyncVersion?deviceSyncVersion="
                    + URLEncoder.encode(Constants.syncVersion, "UTF-8");
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();

            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // A non-200 code is only logged. Codes of 400 and above make getInputStream throw
            // IOException instead of returning a body.
            if (conn.getResponseCode() != 200)
            {
                log.debug("Requested Url : " + url + " :: Response code : " + conn.getResponseCode());
            }
            is = conn.getInputStream();
            response = Utilities.readInputStream(is);
            return response;
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
