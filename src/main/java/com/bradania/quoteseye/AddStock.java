/*
 * Lets the user look up a stock code and add it, with three alarm rows, to the current group of
 * app.stockList. The code field offers suggestions read from an asset file chosen by the group's
 * quote source. Picking a suggestion or pressing the search button runs searchListener. It loads a
 * quote, shows it in the read-only name field and fills the alarm rows with defaults around the
 * current price. addListener then reads those rows through bindQuoteRow into a new Position, adds
 * it, and resets the form for the next entry.
 */
package com.bradania.quoteseye;

import model.AlarmSetting;
import model.Position;
import model.QuoteData;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.io.QuoteSource;
import app.util.TextUtils2;

import telrotia.ui.FilterableArrayAdapter;
import telrotia.ui.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AddStock extends Activity
{
	/**
	 * Application object cast from getApplicationContext(); the current group of its stockList
	 * supplies both the quote source and the target for added stocks.
	 */
	QuotesEyeApp app;
	AutoCompleteTextView stockCodeInput;
	EditText stockNameInput;
	
	/**
	 * Starts as an empty QuoteData in onCreate and is replaced by a copy of the first search
	 * result; only searchListener reads it.
	 */
	QuoteData selectedStock;
	

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_stock);
		app = (QuotesEyeApp)getApplicationContext();
		selectedStock = new QuoteData();
		
		// Main-thread disk and network access is only logged here, not fatal; the code-list read
		// below and the quote load in searchListener both run on this thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		        .detectDiskReads()
		        .detectDiskWrites()
		        .detectNetwork()
		        .penaltyLog()
		        .build());
		
		// create the adapter and set it to the AutoCompleteTextView
		ArrayList<String> dataList = loadCodeList();
        // Suggestions come from loadCodeList, which returns an empty list when the asset cannot be
        // read, leaving the drop-down with nothing to show.
        FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<String>(this, R.layout.main_add_stock_drop_down, dataList);

        stockCodeInput = findViewById(R.id.stock_search_input);
        stockCodeInput.setAdapter(adapter);
        
		stockNameInput = findViewById(R.id.stock_name_input);
		UiUtils.makeReadOnly(stockNameInput);

        stockCodeInput.addTextChangedListener(
                new TextWatcher()
                {
					public void afterTextChanged(Editable s) {
						// Any edit sets the threshold back to 1 so suggestions appear after one
						// typed character, undoing the value 100 that a successful search sets.
						stockCodeInput.setThreshold(1); 
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });
        
        // Choosing a suggestion searches at once; getStockCode trims the picked text to the part
        // before its dash.
        stockCodeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		searchListener.onClick(view);
        	}
        });

		
		((Button)findViewById(R.id.main_add_stock_button)).setOnClickListener(searchListener);
		((Button)findViewById(R.id.main_add_button)).setOnClickListener(addListener);

		((TextView)findViewById(R.id.app_caption_string)).setText(getString(R.string.menu_add_stock));
		((Button)findViewById(R.id.button_for_menu)).setVisibility(Button.INVISIBLE);
		((Button)findViewById(R.id.button_for_refresh)).setVisibility(Button.INVISIBLE);
		
		Button exitBtn = findViewById(R.id.button_for_exit);
		exitBtn.setBackgroundResource(R.drawable.selector_for_caption_cancel_button);
		exitBtn.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View view)
			{
				AddStock.this.finish();
			}
		});
		
		// Focus is cleared and the keyboard kept hidden so the screen opens without the code field
		// taking input.
		stockCodeInput.clearFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
	}
	
    /**
     * Returns the text before the first '-', so a picked entry such as "600000-Name" yields
     * "600000"; text with no dash, or with a dash only at index 0, is returned whole.
     */
    private String getStockCode()
    {
		String inputStr = stockCodeInput.getText().toString();
		
		// drop-down entries carry text after a "-", keep only the code before it
		int pos = inputStr.indexOf("-", 0);
		
		if(pos > 0)
			return inputStr.substring(0, pos);
		else
			return inputStr;
    }

	private View.OnClickListener searchListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(stockCodeInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			String searchCode = getStockCode();
			
			ArrayList<QuoteData> quoteList = new ArrayList<QuoteData>();
			QuoteSource quoteServer = app.stockList.getCurrentGroup().getSource();
			
			// An empty code short-circuits, so loadQuotes is never called for it; both that and a
			// failed load show the same connection message.
			if(TextUtils2.isEmpty(searchCode) || false == quoteServer.loadQuotes(searchCode, quoteList))
			{
				UiUtils.showDialog(AddStock.this, getString(R.string.msg_check_connection), getString(R.string.alert_confirm));
			}			
			else
			{
				if(quoteList.size() > 0)
				{
					selectedStock = new QuoteData(quoteList.get(0)); 
					String resultTemplate = getString(R.string.add_stock_display_format);
					stockNameInput.setText(String.format(resultTemplate, 
							selectedStock.stockId.name, selectedStock.stockId.code,
							selectedStock.getPrice(0).format(),
							selectedStock.getPrice(1).format(),
							selectedStock.getPrice(2).format()
					));
					
					// Defaults are filled only when the first result has a name. One AlarmSetting
					// is reused for all three rows, which works because each bindQuoteRow call
					// copies its values into the views before they are overwritten. With a price
					// of 10.00 the rows get 10.30/9.70, 3/-3 and 0.30/-0.30, each with the toggle
					// checked since hyperEnabled is true.
					if(!TextUtils2.isEmpty(quoteList.get(0).stockId.name))
					{
						AlarmSetting alarm = new AlarmSetting("");							
						double curPrice = selectedStock.getPrice(0).getValue();

						alarm.hyperEnabled = true;			
						alarm.hyperValue.setValue(curPrice*1.03);
						alarm.underValue.setValue(curPrice*0.97);						
						bindQuoteRow(alarm, R.id.high_warning_chk, R.id.high_warning_price, R.id.low_warning_price, false);
		
						alarm.hyperValue.setValue(3.0);
						alarm.underValue.setValue(-3.0);						
						bindQuoteRow(alarm, R.id.high_warning_chk_per, R.id.high_warning_per, R.id.low_warning_per, false);
								
						alarm.hyperValue.setValue(curPrice*0.03);
						alarm.underValue.setValue(-curPrice*0.03);					
						bindQuoteRow(alarm, R.id.high_warning_chk_val, R.id.high_warning_val, R.id.low_warning_val, false);
					}
				}
				
				// No result, or a result without a name, counts as an unknown code; the drop-down
				// is reopened so the user can pick a listed code.
				if(quoteList.size() == 0 || TextUtils2.isEmpty(quoteList.get(0).stockId.name))
				{
					UiUtils.showShortToast(AddStock.this, getString(R.string.msg_unknown_stock_code));
					
					stockCodeInput.showDropDown();
				}
				else
				{
					// Setting the bare code fires the TextWatcher, which sets the threshold to 1;
					// setting 100 afterwards must come last so the suggestion list stays closed
					// for the shown code.
					stockCodeInput.setText(searchCode);
					stockCodeInput.setSelection(searchCode.length(), searchCode.length());
					stockCodeInput.setThreshold(100); 
				}
			}
		}
	};			
	private View.OnClickListener addListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// The stock is added from the code field alone, whether or not a search succeeded
			// first.
			String stockCode = getStockCode();
			
			if(TextUtils2.isEmpty(stockCode))
			{
				UiUtils.showDialog(AddStock.this, getString(R.string.msg_please_input_stock_code), getString(R.string.alert_confirm));
				return;
			}

			Position stockRecord = new Position(stockCode);

			// Cells [0..2][0] match the price, percent and value rows; with toData true one toggle
			// sets both the upper and lower enabled flags.
			bindQuoteRow(stockRecord.grid.cells[0][0], R.id.high_warning_chk, R.id.high_warning_price, R.id.low_warning_price, true);
			bindQuoteRow(stockRecord.grid.cells[1][0], R.id.high_warning_chk_per, R.id.high_warning_per, R.id.low_warning_per, true);
			bindQuoteRow(stockRecord.grid.cells[2][0], R.id.high_warning_chk_val, R.id.high_warning_val, R.id.low_warning_val, true);

			app.stockList.getCurrentGroup().addStock(stockRecord);
			
			// A fresh Position with an empty code supplies the default alarm values used to clear
			// the three rows after adding.
			stockRecord = new Position("");			
			bindQuoteRow(stockRecord.grid.cells[0][0], R.id.high_warning_chk, R.id.high_warning_price, R.id.low_warning_price, false);
			bindQuoteRow(stockRecord.grid.cells[1][0], R.id.high_warning_chk_per, R.id.high_warning_per, R.id.low_warning_per, false);
			bindQuoteRow(stockRecord.grid.cells[2][0], R.id.high_warning_chk_val, R.id.high_warning_val, R.id.low_warning_val, false);
	
			stockCodeInput.setText("");
			stockNameInput.setText("");
			
			String addingString = getString(R.string.msg_waiting_for_adding);
			UiUtils.showShortToast(AddStock.this, String.format(addingString, stockCode));
		}
	};	
	
	/**
	 * Copies one alarm row between an AlarmSetting and its toggle and two edit fields. toData true
	 * reads the views into the alarm; false writes the alarm into the views. When writing, the
	 * toggle shows only hyperEnabled, so underEnabled is not reflected.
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

	/**
	 * Builds the suggestion list from the asset under code/ named by the current group's quote
	 * source, one entry per line, decoded as GB2312. On an IOException the error is logged and the
	 * lines read so far, possibly none, are returned.
	 */
	protected ArrayList<String> loadCodeList()
	{
		AssetManager assetManager = getAssets();		
		ArrayList<String> list = new ArrayList<String>();
	    String fileName = "code/" + app.stockList.getCurrentGroup().getSource().getStockCodeFile();
	    
	    BufferedReader reader = null;
	    
	    try 
	    {
	        InputStream istrm = assetManager.open(fileName);
	        reader = new BufferedReader(new InputStreamReader(istrm, "GB2312"));
	        
	        String str;
	        while ((str=reader.readLine()) != null)
	            list.add(str);
	        reader.close();
	    }
	    catch(IOException ex)
	    {
			Log.e("Load code-list file error", ex.getMessage());
	    }
	    finally
	    {
	    	try
	    	{
	    		if(reader != null) reader.close();
	    	} catch(IOException ex) {}
	    }
	    
	    return list;
	}
}
