/*
 * Sends commands over HTTP and decodes JSON replies into caller-given classes with Gson. The
 * constructor reduces a base URL to a scheme-less form ending in a slash. Each call rebuilds the
 * full URL with http or https and appends URL-encoded query pairs. It sends a GET when there is no
 * body, or a JSON POST otherwise. Any exception, non-200 status or bad JSON becomes null, and
 * sendCommand retries on null up to three times.
 */
package com.norvetec.services;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class JsonServer {
    private static final String TAG = JsonServer.class.getName();
    
    private String mBaseUrl;
    
    public JsonServer(String baseUrl) {
        mBaseUrl = baseUrl;
        
        if (mBaseUrl.startsWith("http://")) {
            mBaseUrl = mBaseUrl.substring(7);
        }
        
        if (mBaseUrl.startsWith("https://")) {
            mBaseUrl = mBaseUrl.substring(8);
        }
        
        if (!mBaseUrl.endsWith("/")) {
            mBaseUrl += "/";
        }
    }
    
    public <T> T sendCommand(String command, List<NameValuePair> getCommandData, Class<T> klaz, Object postData, Boolean forceSSL) {
        T result = null;
        
        // Makes up to three attempts. Every failed attempt, the last included, is followed by a
        // pause of 1.5 s, then 3 s, then 4.5 s. A call that never succeeds therefore blocks about
        // 9 s beyond the request times.
        for (int i = 0; i < 3; i++) {
            if ((result = sendCommandOnce(
                    command,
                    getCommandData,
                    klaz,
                    postData,
                    forceSSL)) != null) {
                break;
            }
            
            // Sleep
            try {
                Thread.sleep((i + 1) * 1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    private <T> T sendCommandOnce(String command, List<NameValuePair> getCommandData, Class<T> klaz, Object postData, Boolean forceSSL) {
        T result;
        String url;
        
        // Analytics and the server class both pass true, so their requests use HTTPS.
        if (forceSSL) {
            url = "https://" + mBaseUrl + command;
        } else {
            url = "http://" + mBaseUrl + command;
        }
        
        String hostname = mBaseUrl.substring(0, mBaseUrl.indexOf('/'));
        
        Log.d(TAG, "Hostname: " + hostname);

        try {
            HttpUriRequest request;
            
            if (getCommandData != null && getCommandData.size() > 0) {
                // The form entity's text is the pairs in form-urlencoded form, reused as the query
                // string; for example, the pair api_key "a b" becomes api_key=a+b.
                UrlEncodedFormEntity getParams = new UrlEncodedFormEntity(getCommandData);
                url += "?" + EntityUtils.toString(getParams);
            }
            
            if (postData == null) {
                Log.d(TAG, String.format("Executing HTTP GET request url = %s", url));
                request = new HttpGet(url);
            } else {
                Log.d(TAG, String.format("Executing HTTP POST request url = %s", url));
                HttpPost postRequest = new HttpPost(url);
                
                // Encode the data using the json encoder specified
                postRequest.setHeader("Content-Type", "application/json; charset=utf-8");
                
                Gson gson = new Gson();
                // Gson serializes the object's fields under their @SerializedName keys and skips
                // transient ones. A ProductOrder therefore sends product_id but not its Product.
                StringEntity requestEntity = new StringEntity(gson.toJson(postData), "utf-8");
                postRequest.setEntity(requestEntity);
                request = postRequest;
            }
            
            HttpParams httpParameters = new BasicHttpParams();
            // Allows ten seconds each to connect and between reads; a timeout surfaces as an
            // exception and becomes null below.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
            
            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(request);
            // The body is read and logged before the status is checked, so error replies also
            // appear in the log.
            String data = readToEnd(response.getEntity().getContent());
            
            Log.d(TAG, String.format("Result data: %s", data));
            
            int statusCode = response.getStatusLine().getStatusCode();
            
            // Only exactly 200 is decoded; any other code, including other 2xx codes, yields null
            // and so a retry.
            if (statusCode != 200) {
                Log.e(
                        TAG,
                        String.format(
                                "Expected 200 http status code. %d received - returning null",
                                statusCode));
                result = null;
            } else {
                result = jsonDecodeString(data, klaz);
            }
        } catch (Exception ex) {
            // Catches every exception, so a single attempt never throws to sendCommand.
            Log.e(TAG, "Error while executing HTTP request: " + ex.toString());
            result = null;
        }
        
        return result;
    }
    
    private <T> T jsonDecodeString(String data, Class<T> klaz) {
        T result = null;
        
        try {
            Gson gson = new Gson();
            // JSON that does not fit klaz throws here and becomes null. Gson builds the object
            // through its no-argument constructor, so fields missing from the JSON keep their
            // initial values; a reply without status thus leaves status at 0, which callers read
            // as success.
            result = gson.fromJson(data, klaz);
        } catch (Exception e) {
            Log.e(TAG, String.format("Invalid json data received: %s", data), e);
            result = null;
        }
        
        return result;
    }
    
    private String readToEnd(InputStream stream) {
        return readToEnd(stream, "utf-8");
    }
    
    /**
     * Reads line by line and appends "\n" after each line, so line endings become "\n" and the
     * text always ends with one. An I/O error mid-read returns the text read so far, and the
     * stream is closed in every case.
     */
    private String readToEnd(InputStream stream, String charsetName) {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        stream,
                        Charset.forName(charsetName)),
                8192);
        String line;
        StringBuilder result = new StringBuilder();

        try 
        {
            while ((line = reader.readLine()) != null) {
                result.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return result.toString();
    }
}
