/*
 * Shows the user's stock holdings as a list with a running total, refreshing it every ten seconds
 * and whenever the screen resumes. Each refresh goes through one Handler on the UI thread: the
 * timer thread and each edit action only post a message, and handleMessage re-evaluates the
 * holdings into the shared items list, fires alerts and tells the adapter to redraw. Row taps and
 * the row context menu open DepotEdit or AlarmOption for a result, change a position in place, or
 * record a trade. The request code tells onActivityResult which screen returned.
 */
package com.bradania.quoteseye;

import alerts.AlertEvaluator;
import alerts.StockMonitor;
import app.util.TextUtils2;
import telrotia.ui.UiUtils;
import model.HoldingItem;
import model.Position;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Page2Activity extends Activity {

    private QuotesEyeApp app;
    private LinearLayout depotLayout;
    /**
     * Holds the evaluated holdings; result index i matches list row i, and the row after the last
     * result is the total row.
     */
    private AlertEvaluator depots;

    /**
     * The adapter keeps this exact list, so it is cleared and refilled in place rather than
     * replaced; a new list would leave the adapter showing stale rows.
     */
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    /**
     * Background timer whose task only posts to handler; it is cancelled in onDestroy.
     */
    private Timer timer = new Timer();

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // A result counts only when the child returns the save button's id as its result code.
        // Request code 2 comes from the AlarmOption launch, so a saved alarm resets the stock
        // list.
        if (2 == reqCode && resCode == R.id.alarm_save_button) { //from AlarmOption
            app.stockList.reset();
        }

        // Request code 1 comes from every DepotEdit launch, both openDepotEdit and the stock
        // picker menu.
        if (1 == reqCode && resCode == R.id.alarm_save_button) { // from DepotEdit
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // The first save shows a dialog once and stores the flag in this activity's private
            // preferences; after that only a toast appears, and only while useCount is at most 10.
            if (!settings.getBoolean("pref_hint_addDecDepot", false)) {
                SharedPreferences.Editor spe = settings.edit();
                spe.putBoolean("pref_hint_addDecDepot", true);
                spe.commit();

                UiUtils.showDialogWithTitle(this, getString(R.string.trade_deposit), getString(R.string.syncing_in_background), getString(R.string.got_it));
            } else {
                if (AppSettings.useCount <= 10)
                    UiUtils.showShortToast(this, getString(R.string.syncing_in_background));
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        int category = item.getGroupId();
        if (category == 0) { // on click Depot List Item
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // A position at or past resultCount is the total row, which has no holding behind it.
            if (info.position >= depots.resultCount()) return super.onContextItemSelected(item);
            HoldingItem depotItem = depots.getResult(info.position);
            StockMonitor group = app.stockList.getGroup(depotItem.groupIndex);
            // Result order differs from the group's stock order, so the stock index is found again
            // by code; a code no longer in the group ends the handling here.
            final int stockIndex = group.indexOfCode(depotItem.code);
            if (stockIndex < 0) return super.onContextItemSelected(item);

            final int itemId = item.getItemId();
            // Item ids 0 to 5 match the entries built in contextMenuListener, all in group 0.
            if (itemId == 0) {
                // edit deal
                openDepotEdit(0, depotItem.groupIndex, stockIndex);
                return true;
            } else if (itemId == 1) {
                //deposit
                openDepotEdit(1, depotItem.groupIndex, stockIndex);
                return true;
            } else if (itemId == 2) {
                //dec_deposit
                final EditText input = new EditText(this);
                input.setText(depotItem.price.format());
                input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(getString(R.string.input_sell_price));
                ab.setView(input);
                ab.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        double decValue = TextUtils2.parseDouble(input.getText().toString());
                        // The cost price is read again when Confirm is pressed, from whatever
                        // result is at that position by then, since the timer may have
                        // re-evaluated the holdings while the dialog was open.
                        double oldPrice = depots.getResult(info.position).costPrice.getValue();
                        submitTrade(depotItem.groupIndex, stockIndex, true, decValue, oldPrice);
                    }
                });
                ab.setNegativeButton(getString(R.string.cancel), null);
                ab.create().show();
                return true;
            } else if (itemId == 3) {
                //clear
                submitTrade(depotItem.groupIndex, stockIndex, false, 0.0d, 0.0d);
                return true;
            } else if (itemId == 4) {
                i = new Intent(this, AlarmOption.class);
                i.putExtra("Group", depotItem.groupIndex);
                i.putExtra("Stock", stockIndex);
                startActivityForResult(i, 2);
                return true;
            } else if (itemId == 5) {
                showEditDialog(depotItem.groupIndex, stockIndex);
                return true;
            }
        } else if (category == 1) { // on click Depot Menu Item
            int groupNo = item.getItemId();
            String name = (String) item.getTitle();
            int stockNo = app.stockList.getGroup(groupNo).indexOfName(name);
            if (stockNo >= 0) {
                i = new Intent(this, DepotEdit.class);
                i.putExtra("OperateType", 0);
                i.putExtra("Group", groupNo);
                i.putExtra("Stock", stockNo);
                startActivityForResult(i, 1);
            }
        }
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_page2);

        app = (QuotesEyeApp) getApplicationContext();
        depots = new AlertEvaluator();
        // Fills items before the adapter is built so the first draw already has rows.
        loadItems();

        listView = findViewById(R.id.p2_listview);
        // The keys name the map entries written in loadItems; the total row supplies only img,
        // quantity and extent, so its other views get no value.
        SimpleAdapter adapter = new SimpleAdapter(this,
                items, R.layout.tab_page2_item,
                new String[]{"img", "name", "buyCount", "spotprice",
                        "CostPrice", "quantity", "extent"},
                new int[]{R.id.p2_imageView1, R.id.p2_textView1, R.id.p2_textView2,
                        R.id.p2_textView3, R.id.p2_textView4, R.id.p2_textView5, R.id.p2_textView6});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);

        depotLayout = findViewById(R.id.p2_layout5);
        setupListeners();

        // The first tick comes after 1000 ms, then one every period ms.
        int period = 10000; //every 10s
        timer.schedule(new TimerTask() {
                           public void run() {
                               Message message = new Message();
                               // Timer tasks run on the timer's own thread, so the list is not
                               // touched here; the message makes handleMessage do the work on the
                               // UI thread.
                               handler.sendMessage(message);
                           }
                       }, 1000, period);

    }

    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and handed to the app's notification handling, so the default
        // finish of the activity does not happen here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            app.handleNotificationAction(event.getKeyCode());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private List<Map<String, Object>> loadItems() {
        items.clear();
        // With no groups the list stays empty, without even the total row.
        if (app.stockList.getGroupCount() == 0) return items;
        depots.evaluate(app.stockList);
        double marketValue = 0.0d;
        double profit = 0.0d;
        for (int i = 0; i < depots.resultCount(); i++) {
            HoldingItem item = depots.getResult(i);
            marketValue += item.marketValue.getValue();
            profit += item.profitAmount.getValue();
            Map<String, Object> map = new HashMap<String, Object>();
            // A zero price gets a transparent icon instead of a change-rate colour.
            if (item.price.getValue() == 0.0d)
                map.put("img", R.drawable.transparent);
            else
                map.put("img", AppSettings.changeColorRes(item.changeRate));
            map.put("name", item.name);
            map.put("buyCount", String.format(getString(R.string.buy_number), Long.valueOf(item.quantity)));
            map.put("spotprice", String.format(getString(R.string.present_price), item.price.format()));

            String costHint = String.format(getString(R.string.cost_price), item.costPrice.format());
            map.put("CostPrice", costHint);
            map.put("quantity", String.format(getString(R.string.stock_worth), item.marketValue.format()));
            map.put("extent", String.format(getString(R.string.bonus_discount), item.profitAmount.format()));
            items.add(map);
        }
        // The total row shows the summed market value but the mean profit per holding. For
        // example, holdings worth 1000 and 500 with profits 100 and 50 give a total of 1500 and a
        // profit of 150 / 2 = 75.
        if (depots.resultCount() > 0)
            profit /= depots.resultCount();
        Map<String, Object> statItem = new HashMap<String, Object>();
        // The total row is always appended last, at index resultCount, and the guards on position
        // compare against that index.
        statItem.put("img", 0);
        statItem.put("quantity", String.format(getString(R.string.all_worth), Double.valueOf(marketValue)));
        statItem.put("extent", String.format(getString(R.string.all_extent), Double.valueOf(profit)));
        items.add(statItem);

        return items;
    }

    private void setupListeners() {
        // The picker lists each group as a disabled header followed by its stocks. The headers use
        // group 0 and item id 0, but being disabled they cannot be picked.
        depotLayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(getString(R.string.select_stock));
                for (int i = 0; i < app.stockList.getGroupCount(); i++) {
                    StockMonitor group = app.stockList.getGroup(i);
                    MenuItem mi = menu.add(group.getName() + "    \\/");
                    mi.setEnabled(false);
                    for (int j = 0; j < group.getCount(); j++) {
                        Position stockItem = group.getStock(j);
                        // Group id 1 routes the pick to the second branch of
                        // onContextItemSelected, with the group index as item id.
                        menu.add(1, i, 0, stockItem.getName());
                    }
                }
            }
        });
        depotLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The background swap runs before the menu opens.
                highlightLayout(event, depotLayout);
                // The picker opens on release (ACTION_UP). Returning true consumes the whole touch
                // sequence.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    v.showContextMenu();
                return true;
            }
        });
    }

    /**
     * A press (ACTION_DOWN) and a release (ACTION_UP) each swap the background. Other actions leave it
     * unchanged.
     */
    public void highlightLayout(MotionEvent event,
                                LinearLayout layout) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            layout.setBackgroundResource(R.drawable.multy_image_normal);
        else if (event.getAction() == MotionEvent.ACTION_UP)
            layout.setBackgroundResource(R.drawable.multy_image_default);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on the total row are ignored; other rows open the edit screen in mode 0 when
            // the stock still exists in its group.
            if (position >= depots.resultCount()) return;
            HoldingItem depotItem = depots.getResult(position);
            StockMonitor group = app.stockList.getGroup(depotItem.groupIndex);
            int stockIndex = group.indexOfCode(depotItem.code);
            if (stockIndex >= 0)
                openDepotEdit(0, depotItem.groupIndex, stockIndex);
        }
    };

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo amInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The total row gets an empty menu, so no menu is shown for it.
            if (amInfo.position < depots.resultCount()) {
                menu.setHeaderTitle(getString(R.string.handle_stock));
                menu.add(0, 0, 0, getString(R.string.handle_exchange));
                menu.add(0, 1, 0, getString(R.string.capital_migrate));
                menu.add(0, 2, 0, getString(R.string.dec_low_deposit));
                menu.add(0, 3, 0, getString(R.string.clear_depot));
                menu.add(0, 4, 0, getString(R.string.alarm_configuration));
                menu.add(0, 5, 0, getString(R.string.create_depot));
            }
        }
    };

    /**
     * operateType goes to DepotEdit as an extra: 0 is used for editing a deal and 1 for a deposit.
     * Request code 1 sends the result to the DepotEdit branch of onActivityResult.
     */
    private void openDepotEdit(final int operateType, final int groupNo, final int stockNo) {
        {
            Intent i = new Intent(Page2Activity.this, DepotEdit.class);
            i.putExtra("OperateType", operateType);
            i.putExtra("Group", groupNo);
            i.putExtra("Stock", stockNo);
            startActivityForResult(i, 1);
        }
    }

    private void submitTrade(int groupNo, int stockNo, boolean isSellTrade, double newPrice, double oldPrice) {
        Position item = app.stockList.getGroup(groupNo).getStock(stockNo);
        // Recording is left to DepotEdit.savePosition with an empty string as the last argument;
        // afterwards a message triggers an immediate list refresh.
        DepotEdit.savePosition(app, item, newPrice, oldPrice, isSellTrade, "");
        Message m = new Message();
        handler.sendMessage(m);
        UiUtils.showShortToast(this, getString(isSellTrade ? R.string.succHandleClear : R.string.succDec_Deposit));
    }

    private void showEditDialog(final int groupNo, final int stockNo) {
        // Edits the stock's own depot object, so the change is visible everywhere that stock is
        // shared once saveMyStock has stored it.
        final Position stockItem = app.stockList.getGroup(groupNo).getStock(stockNo);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View layout = layoutInflater.inflate(R.layout.dialog_stock_edit, null);
        final EditText priceInput = layout.findViewById(R.id.et_de_buyPrice);
        final EditText countInput = layout.findViewById(R.id.et_de_buyNum);

        priceInput.setText(stockItem.depot.cost.format());
        countInput.setText(Long.toString(stockItem.depot.count));

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(getString(R.string.edit_deal));
        ab.setIcon(android.R.drawable.ic_menu_edit);
        ab.setView(layout);
        ab.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String priceString = priceInput.getText().toString();
                String countString = countInput.getText().toString();
                // The positive button has already closed the dialog, so an empty field shows a
                // message and discards the input rather than reopening the form.
                if (TextUtils2.isEmpty(priceString) || TextUtils2.isEmpty(countString)) {
                    UiUtils.showDialogWithTitle(Page2Activity.this,
                            getString(R.string.edit_deal), getString(R.string.empty_trade_param), getString(R.string.confirm));
                    return;
                }
                // Unparsable text falls back to 1.0 for the cost and 1000 for the count.
                stockItem.depot.cost.setValue(TextUtils2.parseDoubleOr(priceString, 1.0d));
                stockItem.depot.count = TextUtils2.parseLongOr(countString, 1000L);
                app.saveMyStock();
                Message m = new Message();
                handler.sendMessage(m);
            }
        });
        ab.setNegativeButton(getString(R.string.cancel), null);
        ab.create().show();
    }

    private ListView listView;
    /**
     * Created while the activity is being constructed, on the main thread, so its messages are
     * handled there and may update views.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                Log.i("Page2Activity", "RunInBack:" + app.pendingExit);
                // Once the app is exiting, refreshes stop and only the base handler runs.
                if (app.pendingExit) return;

                loadItems();
                // Alerts are checked after loadItems so they see the evaluation just made.
                depots.notifyAlerts(app.stockList, app.alertNotifier);
                SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();

            } finally {
                // The base handler runs even when the refresh throws or returns early.
                super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Message m = new Message();
        // Refreshes right away on resume so changes made in DepotEdit or AlarmOption appear
        // without waiting for the next tick.
        handler.sendMessage(m);
    }
}
