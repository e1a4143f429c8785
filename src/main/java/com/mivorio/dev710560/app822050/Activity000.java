package com.mivorio.dev710560.app822050;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's screens (res arrays activity_000_titles and
 * activity_000_targets) and opens the chosen one. A target is a screen's class name in this
 * package, or "market" for the store link.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    static final String MARKET = "market";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String target = getResources().getStringArray(R.array.activity_000_targets)[position];
        if (MARKET.equals(target)) {
            new Market260093().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + target));
        }
    }
}
