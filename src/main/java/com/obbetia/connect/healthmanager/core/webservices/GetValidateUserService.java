/*
 * Sends a user name and password, both URL-encoded, as query parameters of a GET to
 * GetValidateUser and returns the body. Among the GET services here, only this one reads error
 * bodies: 400 and 500 replies come from the error stream and are returned. Other codes of 400 and
 * above make getInputStream throw IOException. The stream and connection are released in finally.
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

public class GetValidateUserService
{
    private static final Logger log = LoggerFactory.getLogger(GetValidateUserService.class);

    public static String callWebErvice(String username, String password) throws IOException
    {
        InputStream is = null;
        HttpURLConnection conn = null;
        String response = "";
        try
        {
            String baseUrl = Constants.SERVER_ROOT + "/BHMCWebAPI/User/GetValidateUser";
            String url = baseUrl + "?userName=" +
                    URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() != 200)
            {
                // the query holds the password, so only the base url is logged
                log.debug("Requested Url : " + baseUrl + " :: Response code : "
                        + conn.getResponseCode());
            }
            // getErrorStream returns null when the server sent no body. That null is then passed
            // on to Utilities.readInputStream.
            if (conn.getResponseCode() == 400
                    || conn.getResponseCode() == 500)
            {
                is = conn.getErrorStream();
            }
            else
            {
                is = conn.getInputStream();
            }
            response = Utilities.readInputStream(is);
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

        // Reached only when no exception was thrown, after finally has closed the stream and
        // connection.
        return response;
    }

}
