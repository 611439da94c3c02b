/*
 * Single-screen activity that fills policy_text with one of two string resources, chosen by the
 * launching intent's position extra.
 */
package ua.bradevex.zk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import player.zk.fm.R;

/**
 * Shows the text that the extra "position" chooses: "0" the privacy policy, "1" the notice to
 * rightholders.
 */
public class Policy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);
        // Any value other than "1", including a missing extra (null), falls through to the privacy
        // policy; calling equals on the literal avoids a NullPointerException.
        boolean rightholders = "1".equals(getIntent().getStringExtra("position"));
        ((TextView) findViewById(R.id.policy_text))
                .setText(rightholders ? R.string.rightholders : R.string.privacy_policy);
    }
}
