package com.evvoto.RoadSnapshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvoto.RoadSnapshot.Utils.Utils;

/**
 * The unlock screen: says what pro adds and opens the store page of the pro key app. Pro is on
 * only while that app is installed; nothing here unlocks it.
 */
public class License extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		Button store = (Button) findViewById(R.id.license_store);
		if (Utils.isProInstalled(this)) {
			((TextView) findViewById(R.id.license_text)).setText(R.string.license_pro_owned);
			store.setVisibility(View.GONE);
		}
		store.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.PRO_PACKAGE)));
			}
		});
	}
}
