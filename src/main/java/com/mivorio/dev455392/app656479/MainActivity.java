/*
 * Shows the titles array in a plain list and, on a tap, starts the screen named at the same
 * position in the classes array, so the two arrays must keep the same order and length.
 */
package com.mivorio.dev455392.app656479;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the screens and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // The array entry goes through ActivityHelper.getActivityClassName before starting; the
        // classes array is read again on each tap rather than kept.
        startActivity(new Intent().setClassName(this, ActivityHelper.getActivityClassName(this, classes[position])));
    }
}
