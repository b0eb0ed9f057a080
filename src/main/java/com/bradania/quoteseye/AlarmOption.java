/*
 * Edits the alarms of one stored position, chosen by the "Group" and "Stock" intent extras, both
 * defaulting to 0. onCreate copies five alarm rows into the views through bindQuoteRow: three grid
 * cells and the depot's two alarms. It also shows ladder-cost and planned-cost summaries. The save
 * button copies the views back, persists them through app.saveMyStock and finishes with the save
 * button's id as the result. Cancel and the caption exit button finish with the cancel button's
 * id.
 */
package com.bradania.quoteseye;

import model.AlarmSetting;
import model.Position;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import telrotia.ui.TiScrollTextView;

public class AlarmOption extends Activity implements View.OnClickListener
{
	private QuotesEyeApp app;

	private int groupIndex;
	private int stockIndex;
	/**
	 * Refers to the position held in app.stockList, so saving edits it in place before saveMyStock
	 * writes it out.
	 */
	private Position stockRecord = null;
	
    private View.OnClickListener saveListener = new View.OnClickListener()
    {
		public void onClick(View view)
		{
			bindQuoteRow(stockRecord.grid.cells[0][0], R.id.high_warning_chk, R.id.high_warning_price, R.id.low_warning_price, true);
			bindQuoteRow(stockRecord.grid.cells[1][0], R.id.high_warning_chk_per, R.id.high_warning_per, R.id.low_warning_per, true);
			bindQuoteRow(stockRecord.grid.cells[2][0], R.id.high_warning_chk_val, R.id.high_warning_val, R.id.low_warning_val, true);
			bindQuoteRow(stockRecord.depot.alarm1, R.id.shock_high_warning_chk, R.id.shock_high_warning_price, R.id.shock_low_warning_price, true);
			bindQuoteRow(stockRecord.depot.alarm2, R.id.volume_high_warning_chk, R.id.volume_high_warning_price, R.id.volume_low_warning_price, true);

			// Saving happens before the prompt below, so the alarms stay stored whichever dialog
			// button is pressed.
			app.saveMyStock();
			
			// When a depot alarm is on but depot.count is 0, the user is asked whether to open
			// DepotEdit; either answer ends this screen with the save result.
			if((stockRecord.depot.alarm1.hyperEnabled || stockRecord.depot.alarm1.underEnabled ||
				stockRecord.depot.alarm2.hyperEnabled || stockRecord.depot.alarm2.underEnabled) && 0 == stockRecord.depot.count)
			{
				new AlertDialog.Builder(AlarmOption.this)
                    .setTitle(getString(R.string.alarm_note))
                    .setMessage(getString(R.string.alarm_note_message))
                    .setPositiveButton(getString(R.string.alert_ok),
                    		new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
    						Intent intent = new Intent(AlarmOption.this, DepotEdit.class);
    						
    						// DepotEdit gets OperateType 0 and the same group and stock indices
    						// this screen was started with.
    						intent.putExtra("OperateType", 0);
    						intent.putExtra("Group", groupIndex);
    						intent.putExtra("Stock", stockIndex);
    						startActivity(intent);
    						
    						AlarmOption.this.setResult(R.id.alarm_save_button);
    						AlarmOption.this.finish();
                        }})
                    .setNegativeButton(getString(R.string.alert_cancel), 
                    		new DialogInterface.OnClickListener()
                    {
						public void onClick(DialogInterface dialog, int which)
						{							
							AlarmOption.this.setResult(R.id.alarm_save_button);
							AlarmOption.this.finish();							
						}})
                    .show();
			}
			else
			{
				AlarmOption.this.setResult(R.id.alarm_save_button);
				AlarmOption.this.finish();				
			}
		}
	};
    
    
    /**
     * Shared handler for the cancel button and the caption exit button; any other view registered
     * here would be ignored.
     */
    @Override
    public void onClick(View v)
    {
    	int clickedID = v.getId();

    	if(clickedID == R.id.alarm_cancel_button || 
    			clickedID == R.id.button_for_exit)
    	{
    		AlarmOption.this.setResult(R.id.alarm_cancel_button);
			AlarmOption.this.finish();
    	}
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_option);
		app = (QuotesEyeApp)getApplicationContext();

		groupIndex = getIntent().getIntExtra("Group", 0);
		stockIndex = getIntent().getIntExtra("Stock", 0);
		
		stockRecord = app.stockList.getGroup(groupIndex).getStock(stockIndex);
		
		((TextView)findViewById(R.id.app_caption_string)).setText(stockRecord.getName() + "-" + stockRecord.getCode());
		((Button)findViewById(R.id.button_for_menu)).setVisibility(Button.INVISIBLE);
		((Button)findViewById(R.id.button_for_refresh)).setVisibility(Button.INVISIBLE);
		
		Button exitBtn = findViewById(R.id.button_for_exit);
		exitBtn.setBackgroundResource(R.drawable.selector_for_caption_cancel_button);
		exitBtn.setOnClickListener(this);

		((Button)findViewById(R.id.alarm_cancel_button)).setOnClickListener(this);
		((Button)findViewById(R.id.alarm_save_button)).setOnClickListener(saveListener);
		
		bindQuoteRow(stockRecord.grid.cells[0][0], R.id.high_warning_chk, R.id.high_warning_price, R.id.low_warning_price, false);
		bindQuoteRow(stockRecord.grid.cells[1][0], R.id.high_warning_chk_per, R.id.high_warning_per, R.id.low_warning_per, false);
		bindQuoteRow(stockRecord.grid.cells[2][0], R.id.high_warning_chk_val, R.id.high_warning_val, R.id.low_warning_val, false);
		bindQuoteRow(stockRecord.depot.alarm1, R.id.shock_high_warning_chk, R.id.shock_high_warning_price, R.id.shock_low_warning_price, false);
		bindQuoteRow(stockRecord.depot.alarm2, R.id.volume_high_warning_chk, R.id.volume_high_warning_price, R.id.volume_low_warning_price, false);
		
		// Ladder costs for levels 0 to 2 fill one scrolling line. The planned line shows depot
		// cost, count and the high and low prices, in the order the format string's placeholders
		// expect.
		String resultString = String.format(getString(R.string.ladder_cost_string),					
				stockRecord.getLadderCost(0).format(),
				stockRecord.getLadderCost(1).format(),
				stockRecord.getLadderCost(2).format());
		
		String resultString2 = String.format(getString(R.string.planned_cost_string),
				stockRecord.depot.cost.format(),
				stockRecord.depot.count,
				stockRecord.depot.highPrice.format(),
				stockRecord.depot.lowPrice.format());
		
		((TiScrollTextView)findViewById(R.id.number)).setText(resultString);
		((TiScrollTextView)findViewById(R.id.number2)).setText(resultString2);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Same row copy as in AddStock. toData true reads the toggle and both fields into the alarm,
	 * setting both enabled flags from the one toggle. false shows hyperEnabled on the toggle and
	 * formats both values into the fields.
	 */
	private void bindQuoteRow(AlarmSetting alarm, int itemChk, int itemHigh, int itemLow, boolean toData)
	{
		ToggleButton checkBox = findViewById(itemChk);
		EditText highLimit = findViewById(itemHigh);
		EditText lowLimit = findViewById(itemLow);
		
		if(toData)
		{
			alarm.hyperEnabled = alarm.underEnabled = checkBox.isChecked();			
			alarm.hyperValue.parse(highLimit.getText().toString());
			alarm.underValue.parse(lowLimit.getText().toString());
		}
		else
		{
			checkBox.setChecked(alarm.hyperEnabled);			
			highLimit.setText(alarm.hyperValue.format());
			lowLimit.setText(alarm.underValue.format());
		}
	}
}
