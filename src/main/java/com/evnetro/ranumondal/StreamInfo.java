/*
 * Pairs the URL a stream resolved to with its audio Content-Type.
 */
package com.evnetro.ranumondal;

final class StreamInfo {
    final String url;
    final String contentType;

    StreamInfo(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }
}
