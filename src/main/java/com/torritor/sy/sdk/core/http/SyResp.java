/*
 * Gson fills content by field name; it stays null when the JSON has no content key.
 */
package com.torritor.sy.sdk.core.http;

/**
 * The SDK server's answer: the payload lies under "content".
 */
public class SyResp<T> {
    private T content;

    public T getContent() {
        return content;
    }
}
