package com.ixlalia.http;

/**
 * Receives the response body as text.
 */
public interface OKHttpCall {
    void onResult(String text);
}
