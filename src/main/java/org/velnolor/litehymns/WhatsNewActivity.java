/*
 * Shows the what's-new screen with a toolbar whose back arrow finishes the activity, returning to
 * the screen that opened it.
 */
package org.velnolor.litehymns;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WhatsNewActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whats_new);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar, and the navigation arrow is set only when that
		// succeeded.
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null) {
			toolbar.setNavigationContentDescription(R.string.back_button);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});
		}
	}
	
}
