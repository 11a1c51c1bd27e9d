package com.obbetia.connect.healthmanager.core.webservices;

import com.google.gson.Gson;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls a token-protected REST address of the cloud (e.g. the account delete request) and returns
 * the answer. The access token goes in the Authorization header as
 * Android#FinalIdentifier#AccessToken; a POST sends the parameters as a JSON body, a GET appends
 * them to the query.
 */
public class CallRestAPIService
{
    private static final Logger log = LoggerFactory.getLogger(CallRestAPIService.class);

    /**
     * @param requestType   Enumeration.RequestType value of the call, for the log
     * @param isGetRequest  true for a GET with the parameters in the query, false for a JSON POST
     */
    public String callWebService(String url, Map<Object, Object> parameters, String accessToken, int requestType,
            boolean isGetRequest) throws IOException
    {
        InputStream is = null;
        HttpURLConnection conn = null;
        String response = "";

        try
        {
            String requestUrl = url;
            if (isGetRequest && parameters != null && !parameters.isEmpty())
            {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<Object, Object> entry : parameters.entrySet())
                {
                    query.append(query.length() == 0 ? "?" : "&")
                            .append(java.net.URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                            .append("=")
                            .append(java.net.URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                requestUrl = url + query;
            }
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(isGetRequest ? 10000 : 60000);
            conn.setDoInput(true);
            conn.setRequestMethod(isGetRequest ? "GET" : "POST");
            conn.setRequestProperty("Authorization", "Android#" + Constants.FINAL_IDENTIFIER + "#" + accessToken);
            if (!isGetRequest)
            {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            }
            conn.connect();
            if (!isGetRequest)
            {
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(new Gson().toJson(parameters).getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            if (conn.getResponseCode() != 200)
            {
                log.debug("Requested Url : " + url + " :: Request type : " + requestType + " :: Response code : "
                        + conn.getResponseCode());
            }
            is = conn.getInputStream();
            response = Utilities.readInputStream(is);
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
        return response;
    }
}
