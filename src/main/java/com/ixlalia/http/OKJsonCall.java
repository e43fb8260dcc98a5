package com.ixlalia.http;

import org.json.JSONObject;

/**
 * Receives the response body parsed as JSON, or null when it is not JSON.
 */
public interface OKJsonCall {
    void onResult(JSONObject json);
}
