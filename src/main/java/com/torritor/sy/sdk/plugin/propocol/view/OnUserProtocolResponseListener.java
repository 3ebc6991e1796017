/*
 * The protocol screen's answer: each button press calls exactly one of agree or unAgree.
 */
package com.torritor.sy.sdk.plugin.propocol.view;

public interface OnUserProtocolResponseListener {
    void agree();

    void unAgree();
}
