/*
 * Reads latitude and longitude from the launching intent and shows them in one line of text,
 * formatted with R.string.location_lat_lon.
 */
package com.talbetec.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.talbetec.R;
import com.talbetec.base.BaseActivity;

/**
 * Shows the position of a location message. Extras "Lat" and "Lon".
 */
public class PersonnelLocation extends BaseActivity {

	private TextView locationText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personnel_location);
		findViews();
		initValues();
		// bindEvent is empty because the screen only displays text.
		bindEvent();
	}

	@Override
	public void findViews() {
		locationText = (TextView) findViewById(R.id.location_text);
	}

	@Override
	public void bindEvent() {
	}

	@Override
	public void initValues() {
		// The extras must be put as Strings; getStringExtra returns null when the extra is missing
		// or was stored as another type, such as a double.
		String lat = getIntent().getStringExtra("Lat");
		String lon = getIntent().getStringExtra("Lon");
		// Both values go into the format as the two arguments of location_lat_lon, latitude first.
		locationText.setText(getString(R.string.location_lat_lon, lat, lon));
	}
}
