/*
 * Reads an HTTP response body fully into a string and keeps it alongside its status line, closing
 * the body stream in the process.
 */
package com.welritra.iDoorCam.webservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Purpose of this class is to simplify holding status code and response (string).
 */
public class SKBHttpResponse {

    private StatusLine statusLine;
    private String responseAsString;

    public SKBHttpResponse(HttpResponse inputResponse) {
        this.statusLine = inputResponse.getStatusLine();
        try {
            // Any failure, including a response with no entity, leaves the body as an empty string
            // instead of propagating the error.
            this.responseAsString = convertStreamToString(inputResponse.getEntity().getContent());
        } catch (Exception e) {
            this.responseAsString = "";
        }
    }

    public SKBHttpResponse(InputStream inputStream, StatusLine statusLine) {
        this.statusLine = statusLine;
        // The stream must be non-null. Read errors are only logged, so the stored body may be
        // partial.
        this.responseAsString = convertStreamToString(inputStream);
    }

    private String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line terminator and a newline is then appended, so "a\r\nb"
                // becomes "a\nb\n". Decoding uses the platform default charset.
                stringBuilder.append(line + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    //region Getters
    public StatusLine getStatusLine() {
        return statusLine;
    }

    public String getResponseAsString() {
        return responseAsString;
    }

    @Override
    public String toString() {
        return statusLine.toString() + " " + responseAsString;
    }
    //endregion

}
