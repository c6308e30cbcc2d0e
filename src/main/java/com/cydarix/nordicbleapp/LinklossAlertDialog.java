/*
 * Shows a dialog built from its own layout, with a title, a message and one button. The two texts
 * are kept from the constructor and written into the views when the view is built. The button
 * dismisses the dialog.
 */
package com.cydarix.nordicbleapp;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Dialog with a title, a message and an OK button that closes it. Used for the disclaimer and for
 * the sensor alerts.
 */
public class LinklossAlertDialog extends DialogFragment {

	private String mTitle;
	private String mMessage;

	public LinklossAlertDialog(String title, String message) {
		mTitle = title;
		mMessage = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout shows the title itself.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alert_dialog_layout, container, false);
		((TextView) view.findViewById(R.id.txtView_title)).setText(mTitle);
		((TextView) view.findViewById(R.id.txtView_message)).setText(mMessage);
		view.findViewById(R.id.btn_alert_dialogue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog and removes the fragment; nothing is reported back to the
				// screen that opened it.
				dismiss();
			}
		});
		return view;
	}
}
