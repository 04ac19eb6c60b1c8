/*
 * Shows app information: a version line built from a format resource with fixed arguments plus an
 * appended suffix, and a privacy policy rendered from HTML with tappable links. The up button
 * closes the screen.
 */
package com.tallero.main;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class AppInfoActivity extends AppCompatActivity {

	@Override	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appinfo);
    
        ActionBar appBar = getSupportActionBar();
		if (appBar != null) {
			appBar.setTitle(R.string.appinfo_title);
			appBar.setDisplayHomeAsUpEnabled(true);
		}
        
        TextView textView = (TextView)findViewById(R.id.appinfo_swversion);
        String s = getString(
        		R.string.app_version_title, 
        		"2.2.5-play",
        		"f1d1b19f");
		s += " -SMS";
        textView.setText(s);

        textView = (TextView)findViewById(R.id.appinfo_policy);
        textView.setLinksClickable(true);
        // Without LinkMovementMethod the links rendered by Html.fromHtml would be displayed but
        // would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    	s = this.getResources().getString(R.string.appinfo_privacypolicy);
        textView.setText(Html.fromHtml(s));

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		// Any item other than home is left to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
