/*
 * Shows the cached servers as a plain list of country names and returns the tapped one to the
 * caller. Rows and servers share their positions, so a tap maps a row straight back to its Server.
 */
package com.welsavia.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welsavia.vpn.model.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the servers by country. A tap returns that server in the "server" extra with RESULT_OK;
 * back leaves RESULT_CANCELED.
 */
public class ServerListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private List<Server> servers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        servers = serverRepository.getServers();
        List<String> countries = new ArrayList<>();
        // Each server gets one row, in repository order, so a row's index is the server's index in
        // servers. Two servers with the same country name still get separate rows.
        for (Server server : servers) countries.add(server.getCountryName());
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Server is Serializable, so the whole object, including its configData, travels in the
        // result intent.
        setResult(RESULT_OK, new Intent().putExtra("server", servers.get(position)));
        finish();
    }
}
