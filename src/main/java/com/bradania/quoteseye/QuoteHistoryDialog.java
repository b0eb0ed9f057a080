/*
 * Shows the alert history kept by the application's alertNotifier one record at a time, starting
 * from the last index, with previous and next buttons that step through it. currentIndex is the
 * single cursor: the button handlers move and clamp it, updateButtons enables the arrows from it,
 * and showRecord reads the record at it and fills the labels. app must be assigned before
 * updateButtons or showRecord run, since both query the history through it.
 */
package com.bradania.quoteseye;

import model.Alarm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import telrotia.ui.UiUtils;

/**
 * Quote historical record dialog.
 */
public class QuoteHistoryDialog extends Dialog {
	
	private int currentIndex = -1;
	private TextView pageLabel = null;
	private EditText noteEdit = null;
	private Button prevButton = null, nextButton = null;
	private QuotesEyeApp app;

	public QuoteHistoryDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_history);
        
        app = (QuotesEyeApp)getContext().getApplicationContext();
        // Opens on the last record: with three entries the cursor starts at 2, and with an empty
        // history it starts at -1.
        currentIndex = app.alertNotifier.historySize() - 1;
        prevButton = findViewById(R.id.bt_Alertor_Prev);
        nextButton = findViewById(R.id.bt_Alertor_Next);
        noteEdit = findViewById(R.id.edit_Alertor_TrendCond);
        pageLabel = findViewById(R.id.tv_Alertor_Title);
        pageLabel.setText(getContext().getString(R.string.title_quote_history));
        updateButtons();
        
        showRecord(currentIndex);
        
        //Make EditText read-only.
        UiUtils.makeReadOnly(noteEdit);
        
        // Close button event.
		Button okBtn = findViewById(R.id.bt_Alertor_Close);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Previous button event.
		prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                --currentIndex;
                // Clamping keeps the cursor at 0 when Prev is pressed on the first record, so it
                // never goes negative.
                if (currentIndex <= 0) currentIndex = 0;
                updateButtons();
                showRecord(currentIndex);
            }
        });
		
		// Next button event.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ++currentIndex;
                // Clamps to the last index, so with three records pressing Next at index 2 stays
                // at 2.
                if (currentIndex >= app.alertNotifier.historySize() - 1) {
                    currentIndex = app.alertNotifier.historySize() - 1;
                }
                updateButtons();
                showRecord(currentIndex);
            }
        });
	}
	
	private void updateButtons() {
	    // With zero or one record there is nothing to page through, so both arrows are disabled.
	    if (app.alertNotifier.historySize() <= 1) {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
	    } else {
	        if (currentIndex <= 0) {
	            prevButton.setEnabled(false);
	            nextButton.setEnabled(true);
	        } else if (currentIndex >= app.alertNotifier.historySize() - 1) {
	            prevButton.setEnabled(true);
	            nextButton.setEnabled(false);
	        } else {
	            prevButton.setEnabled(true);
	            nextButton.setEnabled(true);
	        }
	    }
	}
	
	private void showRecord(int index) {
        // Keeps the cursor in step with the index actually shown, in case a caller passes a
        // different index.
        currentIndex = index;
        
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TextView alertType = findViewById(R.id.tv_Alertor_AlertType);
        TextView quoteStatus = findViewById(R.id.tv_Alertor_QuoteStatus);
        TextView alertTime = findViewById(R.id.tv_Alertor_AlertTime);
        
        Alarm alert = app.alertNotifier.getAlert(index);
        // A missing record fills the labels with the invalid-data text and an empty note, rather
        // than leaving stale values from the previous record.
        if (alert == null) {
            alertType.setText(getContext().getString(R.string.label_quote_alert_type) + getContext().getString(R.string.value_quote_invalid_data));
            quoteStatus.setText(getContext().getString(R.string.label_quote_status) + getContext().getString(R.string.value_quote_invalid_data));
            alertTime.setText(getContext().getString(R.string.label_quote_alert_time));
            noteEdit.setText("");
            pageLabel.setText(getContext().getString(R.string.title_quote_history));
        } else {
            alertType.setText(getContext().getString(R.string.label_quote_alert_type) + app.alertNotifier.describeType(alert.type));
            quoteStatus.setText(getContext().getString(R.string.label_quote_status) + alert.name + " - " + alert.code);
            alertTime.setText(getContext().getString(R.string.label_quote_alert_time) + timeFormat.format(alert.time));
            noteEdit.setText(alert.note);
            // The page number is one-based: index 0 is shown as 1.
            pageLabel.setText(getContext().getString(R.string.title_quote_history) + " - " + (currentIndex + 1));
        }
    }
}
