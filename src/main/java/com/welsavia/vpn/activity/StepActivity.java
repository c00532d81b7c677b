package com.welsavia.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.wikisoftt.speedvpn.fastvpn.vpn.speed.proxy.freevpn.R;

/**
 * The first-launch screen. Its button ends the first launch and opens the main screen.
 */
public class StepActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step);
    }

    /**
     * The button's onClick.
     */
    public void start(View view) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("is_first_launch", false).apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
