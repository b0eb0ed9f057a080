/*
 * Lets the user add to or reduce a held stock position and previews the result before saving.
 * onCreate takes the group and stock indexes from the intent, and loadPosition seeds the holding's
 * cost, units and value. Each edit of the trade price or units field, or a switch of the
 * add/reduce radio, runs syncFields(true), recalculate and syncFields(false), so the shared fields
 * and the display stay in step. Confirming writes the new count and cost into the position's depot
 * record when units remain. Otherwise savePosition records a trade and replaces the depot with a
 * fresh record, and the activity then finishes with a result code.
 */
package com.bradania.quoteseye;

import model.Amount;
import model.DepotRecord;
import model.Position;
import alerts.TradeXmlStore;
import app.util.TextUtils2;
import telrotia.ui.UiUtils;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Date;

public class DepotEdit extends Activity
{
	private QuotesEyeApp app;
	private Position position = null;
	// 0 adds to the position, 1 reduces it
	private int operateType = 0;
	/**
	 * Decimal places of field 0, set in loadPosition; every roundToDecimals and formatAmount call
	 * uses it.
	 */
	int decimals = 2;
	/**
	 * Units held before the trade, from depot.count; isInputValid rejects a reduction larger than
	 * this.
	 */
	long units = 0;
	/**
	 * Quantity typed into the trade units field; the 1000 default is what onCreate first writes
	 * into that field.
	 */
	long tradeUnits = 1000L;
	/**
	 * Units held after the trade as computed by recalculate; confirmListener saves the depot when
	 * this is above zero and clears it otherwise.
	 */
	long newUnits = 0L;
	double costPrice = 0.0D;
	/**
	 * costPrice times units, the holding's cost basis that recalculate adds the trade to or takes
	 * it from.
	 */
	double totalValue = 0.0D;
	double tradePrice = 0.0D;
	double tradeValue = 0.0D;
	/**
	 * Per-unit value of the traded quantity, rounded to decimals in recalculate.
	 */
	double unitValue = 0.0D;
	double averageCost = 0.0D;
	double totalCost = 0.0D;
	double profitRate = 0.0D;
	double profit = 0.0D;
	/**
	 * Looked up only after loadPosition in onCreate, so syncFields(true) cannot run before then.
	 */
	EditText tradePriceField = null;
	EditText tradeUnitsField = null;

	/**
	 * Stops on a reduction over the held units. With units left, the depot gets averageCost passed
	 * through stockList.findBreakEvenPrice and the new count. With none left, savePosition records
	 * a trade at tradePrice and empties the depot.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener()
	{
		public void onClick(View view) {
			if (!DepotEdit.this.isInputValid()) {
				return;
			}
			if (DepotEdit.this.newUnits > 0L) {
				double breakEvenPrice = DepotEdit.this.app.stockList.findBreakEvenPrice(DepotEdit.this.position.getCode(), DepotEdit.this.averageCost, DepotEdit.this.newUnits);
				// The date is set only while the record is not yet in use, so an existing holding
				// keeps its first date.
				if (!DepotEdit.this.position.depot.used)
					DepotEdit.this.position.depot.date = new Date();
				DepotEdit.this.position.depot.count = DepotEdit.this.newUnits;
				DepotEdit.this.position.depot.cost.setValue(DepotEdit.this.roundToDecimals(breakEvenPrice));
				DepotEdit.this.position.depot.used = true;
				DepotEdit.this.app.saveMyStock();
				UiUtils.showShortToast(DepotEdit.this, DepotEdit.this.getString(R.string.depot_updated));
			} else {
				DepotEdit.savePosition(DepotEdit.this.app, DepotEdit.this.position, DepotEdit.this.tradePrice, DepotEdit.this.costPrice, true, "");
				UiUtils.showShortToast(DepotEdit.this, DepotEdit.this.getString(R.string.depot_cleared));
			}
			// The save button's id serves as the result code the caller receives.
			DepotEdit.this.setResult(R.id.alarm_save_button);
			DepotEdit.this.finish();
		}
	};

	private TextWatcher tradePriceWatcher = new TextWatcher()
	{
		// Order matters. true reads both fields into tradePrice and tradeUnits, recalculate works on
		// those values, and false writes the results to the display fields.
		public void afterTextChanged(Editable s) {
			DepotEdit.this.syncFields(true);
			DepotEdit.this.recalculate();
			DepotEdit.this.syncFields(false);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private TextWatcher tradeUnitsWatcher = new TextWatcher()
	{
		// This is the same read, recalculate and display sequence as the trade price field uses.
		public void afterTextChanged(Editable s) {
			DepotEdit.this.syncFields(true);
			DepotEdit.this.recalculate();
			DepotEdit.this.syncFields(false);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.depot_edit);

		this.app = ((QuotesEyeApp)getApplicationContext());
		// OperateType 0, or a missing extra, means add; any other value selects reduce in the
		// radio group below.
		this.operateType = getIntent().getIntExtra("OperateType", 0);
		int groupIndex = getIntent().getIntExtra("Group", 0);
		int stockIndex = getIntent().getIntExtra("Stock", 0);
		this.position = this.app.stockList.getGroup(groupIndex).getStock(stockIndex);
		// loadPosition runs before tradePriceField is looked up. It may only call
		// syncFields(false), which never reads the input fields.
		loadPosition();

		((TextView)findViewById(R.id.app_caption_string)).setText(this.position.getName() + "-" + this.position.getCode());
		findViewById(R.id.button_for_refresh).setVisibility(View.INVISIBLE);
		findViewById(R.id.button_for_menu).setVisibility(View.INVISIBLE);

		findViewById(R.id.button_for_exit).setBackgroundResource(R.drawable.selector_for_caption_cancel_button);
		findViewById(R.id.button_for_exit).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				DepotEdit.this.finish();
			}
		});
		findViewById(R.id.alarm_delete_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.alarm_save_button).setOnClickListener(this.confirmListener);
		findViewById(R.id.alarm_cancel_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				DepotEdit.this.finish();
			}
		});
		RadioGroup operateGroup = findViewById(R.id.depot_radio_group);
		if (this.operateType == 0)
			operateGroup.check(R.id.depot_radio_add);
		else
			operateGroup.check(R.id.depot_radio_reduce);
		// Switching mode rereads the inputs, relabels the price field and reruns the calculation,
		// because add and reduce use different formulas.
		operateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.depot_radio_add)
					DepotEdit.this.operateType = 0;
				else
					DepotEdit.this.operateType = 1;
				DepotEdit.this.syncFields(true);
				DepotEdit.this.updateOperateLabel();
				DepotEdit.this.recalculate();
				DepotEdit.this.syncFields(false);
			}
		});
		this.tradePriceField = findViewById(R.id.depot_trade_price);
		this.tradeUnitsField = findViewById(R.id.depot_trade_units);
		// The fields get their starting text before the watchers are attached, so these setText
		// calls do not trigger a recalculation.
		this.tradePriceField.setText(formatAmount(this.tradePrice));
		this.tradeUnitsField.setText(Long.toString(this.tradeUnits));
		this.tradePriceField.addTextChangedListener(this.tradePriceWatcher);
		this.tradeUnitsField.addTextChangedListener(this.tradeUnitsWatcher);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Only reductions are checked: a reduce whose tradeUnits exceed the held units shows a toast,
	 * focuses the units field and blocks saving, while an add of any size passes.
	 */
	private boolean isInputValid() {
		if ((this.operateType == 1) && (this.tradeUnits > this.units))
		{
			UiUtils.showShortToast(this, getString(R.string.reduce_exceeds_units));
			this.tradeUnitsField.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Seeds tradePrice with the current value of field 0 and costPrice with the holding's per-unit cost.
	 * For example, a costPrice of 12.50 with 200 units gives totalValue 2500.
	 */
	private void loadPosition() {
		this.decimals = this.position.getField(0).getDecimals();
		this.tradePrice = this.position.getField(0).getValue();
		double breakEvenPrice = this.app.stockList.calcBreakEvenPrice(this.position.getCode(), this.position.depot.cost.getValue(), this.position.depot.count);
		this.costPrice = roundToDecimals(breakEvenPrice);
		this.units = this.position.depot.count;
		this.totalValue = (this.costPrice * this.units);
		recalculate();
		syncFields(false);
	}

	private void updateOperateLabel() {
		if (this.operateType == 0)
			((TextView)findViewById(R.id.text_price)).setText(getString(R.string.label_buy_price));
		else
			((TextView)findViewById(R.id.text_price)).setText(getString(R.string.label_sell_price));
	}

	/**
	 * cost becomes the depot cost. recordTrade decides whether a trade entry is written;
	 * if so, salePrice and remark go into it.
	 */
	public static void savePosition(QuotesEyeApp app, Position position, double salePrice, double cost, boolean recordTrade, String remark) {
		// Cost is set before addItem gets the position, and the depot is replaced only afterward,
		// so at that call the position still carries its filled depot record with the new cost.
		position.depot.cost.setValue(cost);
		if (recordTrade) {
			// Reads the store from AppSettings.depotHistoryPath, adds one trade, and writes it back to the
			// same path.
			TradeXmlStore tradeXmlStore = new TradeXmlStore();
			tradeXmlStore.readXml(AppSettings.depotHistoryPath);
			tradeXmlStore.addItem(position, salePrice, remark);
			tradeXmlStore.writeXml(AppSettings.depotHistoryPath);
		}
		// A fresh DepotRecord empties the holding, and saveMyStock persists this whether or not a
		// trade was recorded.
		position.depot = new DepotRecord();
		app.saveMyStock();
	}

	private String formatAmount(double value) {
		return new Amount(value, this.decimals).format();
	}

	/**
	 * Money totals are shown with no decimals, per-unit prices with the position's decimals, and
	 * profitRate with two places and a percent sign.
	 */
	private void syncFields(boolean readInputs) {
		if (readInputs) {
			this.tradePrice = TextUtils2.parseDouble(this.tradePriceField.getText().toString());
			this.tradeUnits = TextUtils2.parseLong(this.tradeUnitsField.getText().toString());
		} else {
			((EditText)findViewById(R.id.depot_cost_price)).setText(formatAmount(this.costPrice) + getString(R.string.unit_yuan));
			((EditText)findViewById(R.id.depot_units)).setText(String.format(getString(R.string.units_format), this.units));
			((EditText)findViewById(R.id.depot_total_value)).setText(String.format("%1$.0f%2$s", this.totalValue, getString(R.string.unit_yuan)));
			((EditText)findViewById(R.id.depot_trade_value)).setText(String.format("%1$.0f%2$s", this.tradeValue, getString(R.string.unit_yuan)));
			((EditText)findViewById(R.id.depot_trade_unit_value)).setText(formatAmount(this.unitValue) + getString(R.string.unit_yuan));
			((EditText)findViewById(R.id.depot_new_average_cost)).setText(formatAmount(this.averageCost) + getString(R.string.unit_yuan));
			((EditText)findViewById(R.id.depot_new_units)).setText(String.format(getString(R.string.units_format), this.newUnits));
			((EditText)findViewById(R.id.depot_new_total_cost)).setText(String.format("%1$.0f%2$s", this.totalCost, getString(R.string.unit_yuan)));
			((EditText)findViewById(R.id.depot_new_profit_rate)).setText(String.format("%.2f%%", this.profitRate));
			((EditText)findViewById(R.id.depot_new_profit)).setText(String.format("%1$.0f%2$s", this.profit, getString(R.string.unit_yuan)));
		}
	}

	private double roundToDecimals(double value) {
		return TextUtils2.roundTo(value, this.decimals);
	}

	/**
	 * Derives unitValue, tradeValue, newUnits, averageCost, totalCost, profit and profitRate from
	 * the shared fields. When tradePrice or tradeUnits is zero, it returns at once and the
	 * previous results stay on screen.
	 */
	private void recalculate() {
		if ((0.0D == this.tradePrice) || (0L == this.tradeUnits))
			return;
		if (this.operateType == 0)
			this.unitValue = this.app.stockList.calcBreakEvenPrice(this.position.getCode(), this.tradePrice, this.tradeUnits);
		else {
			// When reducing, tradePrice is used directly as the per-unit value.
			this.unitValue = this.tradePrice;
		}
		// Field 0 is also the value loadPosition seeded tradePrice with, so an untouched price
		// field trades at the current price.
		double currentPrice = this.position.getField(0).getValue();
		this.unitValue = roundToDecimals(this.unitValue);
		// Value of the traded quantity: tradeUnits multiplied by the per-unit value.
		this.tradeValue = (this.tradeUnits * this.unitValue);
		if (this.operateType == 0) {
			// Adding sums counts and costs. For example, 100 units worth 1000 plus 50 units at 12
			// gives 150 units and totalCost 1600, so averageCost is 1600/150 ≈ 10.667 before
			// roundToDecimals.
			this.newUnits = (this.tradeUnits + this.units);
			this.totalCost = (this.totalValue + this.tradeValue);
			this.averageCost = roundToDecimals(this.totalCost / this.newUnits);
			// Continuing the example, a current price of 11 with averageCost 10.67 gives profit
			// (11 - 10.67) * 150 = 49.5 and profitRate 49.5 / 1600 * 100 ≈ 3.09.
			this.profit = ((currentPrice - this.averageCost) * this.newUnits);
			this.profitRate = (this.profit / this.totalCost * 100.0D);
		} else {
			// When tradeUnits exceeds units, newUnits becomes 0 instead of a negative count.
			if ((this.operateType != 1) || (this.tradeUnits <= this.units))
				this.newUnits = (this.units - this.tradeUnits);
			else {
				this.newUnits = 0L;
			}
			// Selling the whole holding or more leaves no cost, and profit is the proceeds minus
			// totalValue. For example, 100 units worth 1000 sold at 12 gives profit 200 and
			// profitRate 20. A totalValue under 1 reports 100% instead of dividing by it.
			if (this.tradeUnits >= this.units) {
				this.averageCost = 0.0D;
				this.totalCost = 0.0D;
				this.profit = (this.tradeValue - this.totalValue);
				if (this.totalValue < 1.0D)
					this.profitRate = 100.0D;
				else
					this.profitRate = (this.profit / this.totalValue * 100.0D);
			} else {
				// For a partial sale, the proceeds come off the cost and the rest is spread over
				// the remaining units. For example, 1000 - 30*12 = 640 over 70 units ≈ 9.14. A remaining
				// cost under 1 reports 100% instead of dividing by it.
				this.totalCost = (this.totalValue - this.tradeValue);
				this.averageCost = roundToDecimals(this.totalCost / this.newUnits);
				this.profit = ((currentPrice - this.averageCost) * this.newUnits);
				if (this.totalCost < 1.0D)
					this.profitRate = 100.0D;
				else
					this.profitRate = (this.profit / this.totalCost * 100.0D);
			}
		}
		// profit and profitRate are both rounded to the position's decimals after whichever branch
		// ran.
		this.profitRate = roundToDecimals(this.profitRate);
		this.profit = roundToDecimals(this.profit);
		roundToDecimals(currentPrice * this.newUnits);
	}
}
