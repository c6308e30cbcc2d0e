/*
 * Shows every field of one glucose measurement on a detail screen. onCreate reads a
 * GlucoseMeasurementData parcelable from the launching intent's extras under GLUCOSE_VALUE_KEY,
 * then setGUI looks up the layout's text views and fills each one from that object. The action
 * bar's home button is enabled and handled in onOptionsItemSelected to navigate up.
 */
package com.cydarix.nordicbleapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.TextView;

public class GlucoseDetailsActivity extends Activity {
	
	
	
	private GlucoseMeasurementData mGlucoseData = null;
	/**
	 * The sender must put the measurement into the intent under this exact string; with any other
	 * key getParcelable returns null and setGUI then throws on its first getter call.
	 */
	private final String GLUCOSE_VALUE_KEY = "com.cydarix.nrfutility.BLEGlucoseActivity.GLUCOSE_VALUE_KEY";
	
	TextView mConcentration = null;
	TextView mSequence= null;
	TextView mSampleType = null;
	TextView mSampleLocation = null;
	TextView mTimeOffset = null;

	TextView mBaseTime = null;
	TextView mSensorStatus = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glucose_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// This must run before setGUI, which reads mGlucoseData without a null check.
		mGlucoseData = (GlucoseMeasurementData)bundle.getParcelable(GLUCOSE_VALUE_KEY);
		/*
		 * Setup GUI
		 */
		setGUI();
		
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		switch(id) {
	  		  case android.R.id.home:
	  			// Returns to the parent activity declared for this one and reports the event as
	  			// handled; every other item goes to the superclass.
	  			NavUtils.navigateUpFromSameTask(this);
	  			result = true;
	  			break;
	  		  default:
	  			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private void setGUI() {
		//initialize objects
		mConcentration = (TextView)findViewById(R.id.textViewGlucoseConcentrationValue);
		mSequence = (TextView)findViewById(R.id.textViewGlucoseSequenceValue);
		mBaseTime = (TextView)findViewById(R.id.textViewGlucoseBasetimeValue);
		mTimeOffset = (TextView)findViewById(R.id.textViewGlucoseTimeOffsetValue);
		mSampleType = (TextView)findViewById(R.id.textViewGlucoseSampleTypeValue);
		mSampleLocation = (TextView)findViewById(R.id.textViewGlucoseSampleLocationValue);
		mSensorStatus = (TextView)findViewById(R.id.textViewGlucoseStatusValue);
		//set values in gui
		mConcentration.setText(mGlucoseData.getGlucoseConcentration() + " " +mGlucoseData.getGlucoseConcentrationUnit());
		mSequence.setText(mGlucoseData.getSequenceNumber());
		mBaseTime.setText(mGlucoseData.getBaseTime());
		// The stored offset is a bare number string, so the unit label is added only here for
		// display.
		mTimeOffset.setText(mGlucoseData.getTimeOffset() + " sec");
		mSampleType.setText(mGlucoseData.getSampleType());
		mSampleLocation.setText(mGlucoseData.getSampleLocation());
		mSensorStatus.setText(mGlucoseData.getSensorStatus());
	}
}
