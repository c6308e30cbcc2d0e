/*
 * Adapts a list of glucose measurements to a list view, one row per entry showing its sequence
 * number and base time. The same list object is handed to ArrayAdapter and kept in mListValues, so
 * getView reads the entries the adapter counts.
 */
package com.cydarix.nordicbleapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This class is used to enlist Glucose Measurement in Glucose Screen 
 * 
 */
public class GlucoseListAdapter extends ArrayAdapter<GlucoseMeasurementData> {

    private final Context mContext;
    private final ArrayList<GlucoseMeasurementData> mListValues;

    public GlucoseListAdapter(Context context, ArrayList<GlucoseMeasurementData> mGlucoseValues) {
        super(context, R.layout.list_row_glucose, mGlucoseValues);
        this.mContext = context;
        this.mListValues = mGlucoseValues;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.list_row_glucose, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.textviewGlucoseRowText);
        // Row text is built from the item at this position, for example "SEQ: 5 TIME: " followed
        // by its base time string.
        textView.setText("SEQ: " + mListValues.get(position).getSequenceNumber() +" TIME: "+mListValues.get(position).getBaseTime());
        return rowView;
    }
}
