package com.ixlalia.http;

import okhttp3.Response;

/**
 * Receives the raw response of a send, or null once every retry has failed.
 */
public interface OKResponseCall {
    void onResult(Response response);
}
