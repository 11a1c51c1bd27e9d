/*
 * Sends a password change as a GET whose query carries the user name as finalidentifier, plus the
 * current and new password, all URL-encoded. Authorization is built from
 * Constants.FINAL_IDENTIFIER and the access token. It returns the raw body. Only the base URL is
 * ever logged, and the stream and connection are released in finally.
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

public class GetUpdatePasswordService
{
    private static final Logger log = LoggerFactory.getLogger(GetUpdatePasswordService.class);

    public static String callWebErvice(String userName,
            String currentPassword,
            String newPassword,
            String accessToken) throws IOException
    {
        InputStream is = null;
        HttpURLConnection conn = null;
        String response = "";
        try
        {
            // The userName argument fills finalidentifier in the query, while the header uses
            // Constants.FINAL_IDENTIFIER. The two differ whenever the caller passes another name.
            String request = "?finalidentifier="
                    + URLEncoder.encode(
                            userName,
                            "UTF-8")
                    + "&currentpassword="
                    + URLEncoder.encode(
                            currentPassword,
                            "UTF-8")
                    + "&newpassword="
                    + URLEncoder.encode(
                            newPassword,
                            "UTF-8");
            String baseUrl = Constants.SERVER_ROOT + "/BHMCWebAPI/User/GetUpdatePassword";
            String url = baseUrl + request;
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            // With token "t9" the header reads "Android#" + FINAL_IDENTIFIER + "#t9".
            conn.setRequestProperty("Authorization",
                    "Android#" + Constants.FINAL_IDENTIFIER + "#" + accessToken);
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() != 200)
            {
                // the query holds the passwords, so only the base url is logged
                log.debug("Requested Url : " + baseUrl + " :: Response code : " + conn.getResponseCode());
            }
            is = conn.getInputStream();
            // Codes of 400 and above make getInputStream throw IOException before this read. A
            // rejected change therefore reaches the caller as an exception rather than a body.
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
