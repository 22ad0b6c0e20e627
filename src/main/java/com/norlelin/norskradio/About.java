/*
 * Shows the about screen by inflating its layout when the activity is created; it keeps no state
 * of its own.
 */
package com.norlelin.norskradio;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the app's title, version and what it does.
 */
public class About extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
