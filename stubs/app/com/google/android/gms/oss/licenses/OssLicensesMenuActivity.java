/*
 * Stand-in for Play services' open-source licence list (play-services-oss-licenses is not served
 * here). The app only starts it; this plain screen opens and shows its title.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Open source licenses");
	}
}
