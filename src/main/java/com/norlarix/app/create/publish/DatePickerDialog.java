/*
 * Wraps a DatePicker in an AlertDialog with OK and Cancel buttons and reports the outcome to an
 * optional OnDatePickedListener. OK sends the picked year, month and day. Cancel or back ends in
 * onCancelled through the cancel listener. The shown date is written to the saved state and read
 * back, so it survives recreation.
 */
package com.norlarix.app.create.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.norlarix.R;

public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
		DatePicker.OnDateChangedListener {

	private DatePicker datePicker;
	private final OnDatePickedListener listener;

	public static interface OnDatePickedListener {
		void onCancelled();

		void onDatePicked(DatePicker datePicker, int year, int monthOfYear,
				int dayOfMonth);
	}

	public DatePickerDialog(Context context, OnDatePickedListener listener,
			int year, int month, int day) {
		super(context);

		this.listener = listener;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.date_picker_dialog, null);
		setView(view);

		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);

		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		// The month is zero-based as in DatePicker, so callers pass 0 for January.
		datePicker.init(year, month, day, this);
		datePicker.setMaxDate(System.currentTimeMillis()); // no future date
		setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (DatePickerDialog.this.listener != null) {
                    DatePickerDialog.this.listener.onCancelled();
                }
            }
        });
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_NEGATIVE:
			// cancel() fires the cancel listener set in the constructor, so the Cancel button also
			// reports through onCancelled.
			cancel();
			break;
		case BUTTON_POSITIVE:
			// With a null listener, OK only closes the dialog.
			if (listener != null) {
				listener.onDatePicked(datePicker, datePicker.getYear(),
						datePicker.getMonth(), datePicker.getDayOfMonth());
			}
			break;
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		datePicker.init(year, monthOfYear, dayOfMonth, this);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// These keys must match the ones read back in onRestoreInstanceState.
		state.putInt("year", datePicker.getYear());
		state.putInt("month", datePicker.getMonth());
		state.putInt("day", datePicker.getDayOfMonth());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int year = savedInstanceState.getInt("year");
		int month = savedInstanceState.getInt("month");
		int day = savedInstanceState.getInt("day");
		datePicker.init(year, month, day, this);
	}
}
