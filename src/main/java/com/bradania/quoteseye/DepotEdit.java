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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Form for adding to or reducing a held position. It recomputes cost, average cost and profit
 * whenever an input changes, and writes the result on confirm.
 */
public class DepotEdit extends Activity
{
	private QuotesEyeApp app;
	private Position position = null;
	// 0 adds to the position, 1 reduces it
	private int operateType = 0;
	int decimals = 2;
	/**
	 * Units held when the screen opened. This value stays fixed while the user edits.
	 */
	long units = 0;
	long unitPrice = 1000L;
	long sellUnits = 0L;
	double price = 0.0D;
	double totalValue = 0.0D;
	double amount = 0.0D;
	double marketValue = 0.0D;
	double unitValue = 0.0D;
	double averageCost = 0.0D;
	double totalCost = 0.0D;
	double profitRate = 0.0D;
	double profit = 0.0D;
	EditText amountField = null;
	EditText unitPriceField = null;

	private View.OnClickListener confirmListener = new View.OnClickListener()
	{
		public void onClick(View view) {
			if (!DepotEdit.this.isInputValid()) {
				return;
			}
			// A positive remaining count keeps the position open with that count and a break-even
			// cost. Zero closes it through savePosition, which can record the trade and replaces
			// the depot record.
			if (DepotEdit.this.sellUnits > 0L) {
				double breakEvenPrice = DepotEdit.this.app.stockList.findBreakEvenPrice(DepotEdit.this.position.getCode(), DepotEdit.this.averageCost, DepotEdit.this.sellUnits);
				// buyDate is set only when the position was not already held, so adding to a
				// holding keeps its earlier date.
				if (!DepotEdit.this.position.depot.used)
					DepotEdit.this.position.depot.date = new Date();
				DepotEdit.this.position.depot.count = DepotEdit.this.sellUnits;
				DepotEdit.this.position.depot.cost.setValue(DepotEdit.this.calcFee(breakEvenPrice));
				DepotEdit.this.position.depot.used = true;
				DepotEdit.this.app.saveMyStock();
				UiUtils.showShortToast(DepotEdit.this, DepotEdit.this.getString(2131361900));
			} else {
				DepotEdit.savePosition(DepotEdit.this.app, DepotEdit.this.position, DepotEdit.this.amount, DepotEdit.this.price, true, "");
				UiUtils.showShortToast(DepotEdit.this, DepotEdit.this.getString(2131361899));
			}
			DepotEdit.this.setResult(2131165246);
			DepotEdit.this.finish();
		}
	};

	private TextWatcher amountWatcher = new TextWatcher()
	{
		// Order matters. true reads both fields into amount and unitPrice, recalculate works on
		// those values, and false writes the results to the display fields.
		public void afterTextChanged(Editable s) {
			DepotEdit.this.setInputsEnabled(true);
			DepotEdit.this.recalculate();
			DepotEdit.this.setInputsEnabled(false);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private TextWatcher unitPriceWatcher = new TextWatcher()
	{
		// This is the same read, recalculate and display sequence as the amount field uses.
		public void afterTextChanged(Editable s) {
			DepotEdit.this.setInputsEnabled(true);
			DepotEdit.this.recalculate();
			DepotEdit.this.setInputsEnabled(false);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2131296291);

		this.app = ((QuotesEyeApp)getApplicationContext());
		this.operateType = getIntent().getIntExtra("OperateType", 0);
		int groupIndex = getIntent().getIntExtra("Group", 0);
		int stockIndex = getIntent().getIntExtra("Stock", 0);
		this.position = this.app.stockList.getGroup(groupIndex).getStock(stockIndex);
		// loadPosition runs before amountField is looked up. It may only call
		// setInputsEnabled(false), which never reads the input fields.
		loadPosition();

		((TextView)findViewById(2131165424)).setText(this.position.getName() + "-" + this.position.getCode());
		((Button)findViewById(2131165423)).setVisibility(4);
		((Button)findViewById(2131165422)).setVisibility(4);

		((Button)findViewById(2131165421)).setBackgroundResource(2131099789);
		((Button)findViewById(2131165421)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				DepotEdit.this.finish();
			}
		});
		((Button)findViewById(2131165249)).setVisibility(4);
		((Button)findViewById(2131165246)).setOnClickListener(this.confirmListener);
		((Button)findViewById(2131165244)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				DepotEdit.this.finish();
			}
		});
		RadioGroup operateGroup = (RadioGroup)findViewById(2131165360);
		if (this.operateType == 0)
			operateGroup.check(2131165358);
		else
			operateGroup.check(2131165359);
		operateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// operateType must change before recalculate runs, because recalculate branches on
				// it.
				if (checkedId == 2131165358)
					DepotEdit.this.operateType = 0;
				else
					DepotEdit.this.operateType = 1;
				DepotEdit.this.setInputsEnabled(true);
				DepotEdit.this.updateOperateLabel();
				DepotEdit.this.recalculate();
				DepotEdit.this.setInputsEnabled(false);
			}
		});
		this.amountField = ((EditText)findViewById(2131165285));
		this.unitPriceField = ((EditText)findViewById(2131165286));
		this.amountField.setText(formatAmount(this.amount));
		this.unitPriceField.setText(Long.toString(this.unitPrice));
		// Watchers are attached after the initial setText calls, so filling the fields does not
		// trigger a recalculation.
		this.amountField.addTextChangedListener(this.amountWatcher);
		this.unitPriceField.addTextChangedListener(this.unitPriceWatcher);
		getWindow().setSoftInputMode(3);
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	private boolean isInputValid() {
		// Reducing by more than the held units is rejected, and focus returns to that field.
		if ((this.operateType == 1) && (this.unitPrice > this.units))
		{
			UiUtils.showShortToast(this, getString(2131361898));
			this.unitPriceField.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Seeds amount with the current value of field 0 and price with the holding's per-unit cost.
	 * For example, a price of 12.50 with 200 units gives totalValue 2500.
	 */
	private void loadPosition() {
		this.decimals = this.position.getField(0).getDecimals();
		this.amount = this.position.getField(0).getValue();
		double breakEvenPrice = this.app.stockList.calcBreakEvenPrice(this.position.getCode(), this.position.depot.cost.getValue(), this.position.depot.count);
		this.price = calcFee(breakEvenPrice);
		this.units = this.position.depot.count;
		this.totalValue = (this.price * this.units);
		recalculate();
		setInputsEnabled(false);
	}

	private void updateOperateLabel() {
		if (this.operateType == 0)
			((TextView)findViewById(2131165408)).setText(getString(2131361926));
		else
			((TextView)findViewById(2131165408)).setText(getString(2131361927));
	}

	/**
	 * cost becomes the depot cost. recordTrade decides whether a trade entry is written;
	 * if so, salePrice and remark go into it.
	 */
	public static void savePosition(QuotesEyeApp app, Position position, double salePrice, double cost, boolean recordTrade, String remark) {
		// Cost is set while the old depot is still attached, before the record is replaced below.
		position.depot.cost.setValue(cost);
		if (recordTrade) {
			// Reads the store from AppSettings.depotHistoryPath, adds one trade, and writes it back to the
			// same path.
			TradeXmlStore tradeXmlStore = new TradeXmlStore();
			tradeXmlStore.readXml(AppSettings.depotHistoryPath);
			tradeXmlStore.addItem(position, salePrice, remark);
			tradeXmlStore.writeXml(AppSettings.depotHistoryPath);
		}
		// The position is left with a fresh DepotRecord.
		position.depot = new DepotRecord();
		app.saveMyStock();
	}

	private String formatAmount(double value) {
		return new Amount(value, this.decimals).format();
	}

	/**
	 * true parses the two input fields. false only writes computed values into the display fields.
	 */
	private void setInputsEnabled(boolean readInputs) {
		if (readInputs) {
			this.amount = TextUtils2.parseDouble(this.amountField.getText().toString());
			this.unitPrice = TextUtils2.parseLong(this.unitPriceField.getText().toString());
		} else {
			((EditText)findViewById(2131165279)).setText(formatAmount(this.price) + getString(2131361992));
			((EditText)findViewById(2131165283)).setText(String.format(getString(2131361879), new Object[] { Long.valueOf(this.units) }));
			((EditText)findViewById(2131165284)).setText(String.format("%1$.0f%2$s", new Object[] { Double.valueOf(this.totalValue), getString(2131361992) }));
			((EditText)findViewById(2131165287)).setText(String.format("%1$.0f%2$s", new Object[] { Double.valueOf(this.marketValue), getString(2131361992) }));
			((EditText)findViewById(2131165288)).setText(formatAmount(this.unitValue) + getString(2131361992));
			((EditText)findViewById(2131165289)).setText(formatAmount(this.averageCost) + getString(2131361992));
			((EditText)findViewById(2131165290)).setText(String.format(getString(2131361879), new Object[] { Long.valueOf(this.sellUnits) }));
			((EditText)findViewById(2131165280)).setText(String.format("%1$.0f%2$s", new Object[] { Double.valueOf(this.totalCost), getString(2131361992) }));
			((EditText)findViewById(2131165281)).setText(String.format("%.2f%%", new Object[] { Double.valueOf(this.profitRate) }));
			((EditText)findViewById(2131165282)).setText(String.format("%1$.0f%2$s", new Object[] { Double.valueOf(this.profit), getString(2131361992) }));
		}
	}

	/**
	 * Limits a value to the position's decimals through roundTo. Every money value in recalculate
	 * passes through here.
	 */
	private double calcFee(double value) {
		return TextUtils2.roundTo(value, this.decimals);
	}

	private void recalculate() {
		// If either input is zero, nothing is recomputed and the previous results stay displayed.
		if ((0.0D == this.amount) || (0L == this.unitPrice))
			return;
		if (this.operateType == 0)
			this.unitValue = this.app.stockList.calcBreakEvenPrice(this.position.getCode(), this.amount, this.unitPrice);
		else {
			// When reducing, amount is used directly as the per-unit value.
			this.unitValue = this.amount;
		}
		double currentPrice = this.position.getField(0).getValue();
		this.unitValue = calcFee(this.unitValue);
		// Value of the traded quantity: unitPrice multiplied by the per-unit value.
		this.marketValue = (this.unitPrice * this.unitValue);
		if (this.operateType == 0) {
			// Adding sums counts and costs. For example, 100 units worth 1000 plus 50 units at 12
			// gives 150 units and totalCost 1600, so averageCost is 1600/150 ≈ 10.667 before
			// calcFee.
			this.sellUnits = (this.unitPrice + this.units);
			this.totalCost = (this.totalValue + this.marketValue);
			this.averageCost = calcFee(this.totalCost / this.sellUnits);
			this.profit = ((currentPrice - this.averageCost) * this.sellUnits);
			this.profitRate = (this.profit / this.totalCost * 100.0D);
		} else {
			// When reducing, the remaining units never go below zero.
			if ((this.operateType != 1) || (this.unitPrice <= this.units))
				this.sellUnits = (this.units - this.unitPrice);
			else {
				this.sellUnits = 0L;
			}
			// Selling all held units leaves no remaining cost, so profit is proceeds minus the
			// original value. A totalValue under 1 reports 100% instead of dividing by it.
			if (this.unitPrice >= this.units) {
				this.averageCost = 0.0D;
				this.totalCost = 0.0D;
				this.profit = (this.marketValue - this.totalValue);
				if (this.totalValue < 1.0D)
					this.profitRate = 100.0D;
				else
					this.profitRate = (this.profit / this.totalValue * 100.0D);
			} else {
				// For a partial sale, the proceeds come off the cost and the rest is spread over
				// the remaining units. For example, 1000 - 30*12 = 640 over 70 units ≈ 9.14. A remaining
				// cost under 1 reports 100% instead of dividing by it.
				this.totalCost = (this.totalValue - this.marketValue);
				this.averageCost = calcFee(this.totalCost / this.sellUnits);
				this.profit = ((currentPrice - this.averageCost) * this.sellUnits);
				if (this.totalCost < 1.0D)
					this.profitRate = 100.0D;
				else
					this.profitRate = (this.profit / this.totalCost * 100.0D);
			}
		}
		this.profitRate = calcFee(this.profitRate);
		this.profit = calcFee(this.profit);
		calcFee(currentPrice * this.sellUnits);
	}
}
