package com.welsavia.vpn.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welsavia.vpn.model.Server;
import com.welsavia.vpn.model.ServerRepository;

/**
 * The base of the app's screens. It holds the server repository and the server of the running
 * tunnel, which is one for the whole process.
 */
public class BaseActivity extends AppCompatActivity {
    static Server currentServer;
    boolean starting;
    ServerRepository serverRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverRepository = new ServerRepository(this);
    }
}
