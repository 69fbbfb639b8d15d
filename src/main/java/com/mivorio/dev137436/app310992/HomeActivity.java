/*
 * Builds a plain ListView with one title per class name in the array, and starts the class at the
 * tapped position.
 */
package com.mivorio.dev137436.app310992;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in activity_000_classes and opens the chosen one.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			// Titles are looked up by index, so the titles and the class-name array must stay in
			// the same order.
			titles[i] = ActivityTitles.forIndex(this, i);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Names in the array are relative to the package: each one is joined to the package name
		// with a dot to give the class to start.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
	}
}
