/*
 * Consent screen. toSkip either reports a stored agreement at once or opens this screen, which
 * shows links to the two documents and buttons that report the choice. The listener is kept in a
 * static field. Only agreeing is stored. Refusing leaves the flag false, so the screen opens again
 * on the next toSkip. setAgree lets callers set or clear the stored flag directly.
 */
package com.torritor.sy.sdk.plugin.propocol.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 用户协议页：协议链接、同意（android.R.id.button1）与拒绝（android.R.id.button2）按钮
 */
public class UserProtocolActivity extends Activity {
    private static final String SP_NAME = "sy_user_protocol";
    private static final String KEY_AGREE = "agree";
    private static final String EXTRA_USER_URL = "user_url";
    private static final String EXTRA_PRIVATE_URL = "private_url";

    /**
     * Static because an Intent cannot carry it. It holds the listener of the latest toSkip that
     * opened the screen.
     */
    private static OnUserProtocolResponseListener listener;

    public static void setAgree(Context context, boolean agree) {
        context.getSharedPreferences(SP_NAME, MODE_PRIVATE).edit().putBoolean(KEY_AGREE, agree).apply();
    }

    /**
     * Agreed before: agree() at once; else the protocol screen opens.
     */
    public static void toSkip(Activity activity, String userUrl, String privateUrl, OnUserProtocolResponseListener l) {
        // With a stored agreement the listener is called at once and not kept.
        if (activity.getSharedPreferences(SP_NAME, MODE_PRIVATE).getBoolean(KEY_AGREE, false)) {
            l.agree();
            return;
        }
        listener = l;
        activity.startActivity(new Intent(activity, UserProtocolActivity.class)
                .putExtra(EXTRA_USER_URL, userUrl).putExtra(EXTRA_PRIVATE_URL, privateUrl));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String userUrl = getIntent().getStringExtra(EXTRA_USER_URL);
        // The user-agreement link appears only when its URL was given; the privacy link is always
        // added.
        if (userUrl != null) layout.addView(link("《用户协议》", userUrl));
        layout.addView(link("《隐私政策》", getIntent().getStringExtra(EXTRA_PRIVATE_URL)));
        layout.addView(button(android.R.id.button1, "同意", true));
        layout.addView(button(android.R.id.button2, "拒绝", false));
        setContentView(layout);
    }

    private TextView link(String title, String url) {
        TextView view = new TextView(this);
        // Built as an HTML anchor so that LinkMovementMethod makes it clickable.
        view.setText(Html.fromHtml("<a href=\"" + url + "\">" + title + "</a>"));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    private Button button(int id, String text, boolean agree) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(v -> {
            // The flag is written before finishing and before the listener runs, so a listener
            // that calls toSkip again takes the agreed path.
            if (agree) setAgree(this, true);
            finish();
            if (agree) listener.agree();
            else listener.unAgree();
        });
        return button;
    }
}
