/*
 * Shows the podcast settings screen by placing a PodcastPreferencesFragment in the
 * podcast_pref_content container, with the toolbar as an action bar that has an up arrow. A static
 * helper reads the stored default play mode for any context.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
  protected Toolbar toolbar;

  public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType mode = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String modeString = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			// An absent key yields STREAM; a stored name that matches no PlayerType constant makes
			// valueOf throw IllegalArgumentException.
			mode = PlayerType.valueOf(modeString);
		}
		return mode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
		  setSupportActionBar(toolbar);
		}

		// The action bar is the toolbar when the layout has one; it gets an up arrow and the
		// preferences title.
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
		  bar.hide();
		  bar.setDisplayShowCustomEnabled(false);
		  bar.show();
		  bar.setDisplayHomeAsUpEnabled(true);
		  bar.setDisplayShowTitleEnabled(true);
		  bar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes the screen; there is no break, so the call still falls through to super.
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onStart() {
		super.onStart();
		Analytics.trackScreen(this, "Podcast Settings");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AdLoader.onActivityStop(this);
	}
}
