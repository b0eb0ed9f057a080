/*
 * Shows the stocks of the current group in a list, refreshes their quotes on a background thread,
 * and lets the user manage groups through context menus and title-bar buttons. Any caller of
 * notifyRefresh sets a static flag under refreshLock and wakes RefreshThread. That thread fetches
 * through the current group's notifyOrWait and posts message 0 (redraw) or 1 (not ready) to
 * uiHandler. Also, timerHandler reposts refreshTask every pollTime seconds, and refreshTask sends
 * message 0 straight to uiHandler without a fetch. The static instance lets other classes call
 * refreshTitle; onDestroy stops the timer and the thread.
 */
package com.bradania.quoteseye;

import model.IndexInfo;
import model.Position;

import alerts.StockMonitor;

import app.io.QuoteSource;

import telrotia.ui.UiUtils;

import com.bradania.quoteseye.QuoteListAdapter.QuoteItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Page1Activity extends Activity {
	/**
	 * Guards refreshRequested and carries the wait/notify handshake. It is static, so
	 * notifyRefresh works without an activity reference.
	 */
	private static Object refreshLock = new Object();
	private static boolean refreshRequested = false;
	/**
	 * Set in onCreate; refreshTitle dereferences it, so refreshTitle must not run before an
	 * activity has been created.
	 */
	private static Page1Activity instance;
	private QuoteListAdapter adapter;
	private QuotesEyeApp app;
	private ListView listView;
	private LinearLayout refreshLayout, groupLayout, addLayout;
	private Thread refreshThread;
	private ProgressDialog progressDialog = null;
	/**
	 * Read by RefreshThread as well as the UI thread; it decides whether "not ready" feedback is
	 * shown.
	 */
	private boolean windowFocused = false;
	/**
	 * Keeps the first updateList call from warning that the group is not loaded; updateList clears
	 * it at its end.
	 */
	private boolean firstLoad = true;
	/**
	 * Counts consecutive focused updateList calls that found the group not loaded; it is reset
	 * once a loaded group is seen.
	 */
	private int refreshErrors = 0;
	/**
	 * Written on the UI thread and read by RefreshThread, hence volatile.
	 */
	private volatile boolean finished = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 comes from the add button (AddStock); request 2 comes from the row menu's
		// alarm item (AlarmOption).
		if (1 == requestCode) {
			// 通知更新数据
			app.saveMyStock();
			updateList();
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			// The full dialog shows once, guarded by the preference flag; after that only a toast,
			// while AppSettings.useCount is at most 10.
			if (!sp.getBoolean("pref_hint_addStock", false)) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("pref_hint_addStock", true);
				editor.commit();
				UiUtils.showDialogWithTitle(this, getString(R.string.Title_ReadMe), 
					getString(R.string.txt_HowToDelete), getString(R.string.try_it));
			} else if (AppSettings.useCount <= 10)
				UiUtils.showShortToast(this, getString(R.string.txt_HowToDelete));
		} else if (2 == requestCode) {
			// Only a result code equal to the save button's id resets the list and redraws; any
			// other result leaves the data untouched.
			if (resultCode == R.id.alarm_save_button) {
				app.stockList.reset();
				updateList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group 0 is the row menu, group 1 holds the group actions, and group 2 holds one item per
		// group, whose id is that group's index.
		if (item.getGroupId() == 0) {
			AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			// Stored first so the extras and the delete below refer to the long-pressed row.
			app.stockList.getCurrentGroup().setSelectedIndex(info.position);
			switch (item.getItemId()) {
			case 0: {  				
				// 预警设定
				Intent intent = new Intent(this, AlarmOption.class);
				intent.putExtra("Group", app.stockList.getCurrentIndex());
				intent.putExtra("Stock", app.stockList.getCurrentGroup().getSelectedIndex());
				startActivityForResult(intent, 2);
			} return true;
			case 1: {
				// 盈亏设定
				Intent intent = new Intent(this, DepotEdit.class);
				intent.putExtra("OperateType", 0);
				intent.putExtra("Group", app.stockList.getCurrentIndex());
				intent.putExtra("Stock", app.stockList.getCurrentGroup().getSelectedIndex());
				startActivity(intent);
			} return true;
			case 2: {
				// 查看详情
				Intent intent = new Intent(this, DetailData.class);
				intent.putExtra("Group", app.stockList.getCurrentIndex());
				intent.putExtra("Stock", app.stockList.getCurrentGroup().getSelectedIndex());
				startActivity(intent);
			} return true;
			case 3: {
				// 删除列表中的股票
				app.stockList.getCurrentGroup().removeStock(info.position);
				app.saveMyStock();
				// Message 0 makes updateList see that the row count no longer matches and rebuild
				// the rows.
				postMessage("delete stock", 0);
				// The message above is handled later on this same thread, so the adapter still
				// holds the old rows and getCode returns the deleted stock's code.
				UiUtils.showToast(this, String.format(getString(R.string.txt_StockDeleted), adapter.getCode(info.position)), Toast.LENGTH_SHORT);
			} return true;
			}
		} else if (item.getGroupId() == 1) {
			switch (item.getItemId()) {
			case 0: {
				showAddStockDialog();
			} return true;
			case 1: {
				showClearConfirm();
				} return true;
			case 2: {
				showRenameDialog();
			} return true;
			}
		} else if (item.getGroupId() == 2) {
			// 设置当前分组
			app.stockList.setCurrentIndex(item.getItemId());
			refreshTitle();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		instance = this;
		app = (QuotesEyeApp)getApplicationContext();
		setContentView(R.layout.new_page1);
		
		// The adapter exists before the thread starts; the thread then blocks in wait until
		// notifyRefresh sets refreshRequested.
		adapter = new QuoteListAdapter(this);		
		(refreshThread = new RefreshThread()).start();
		
		firstLoad = true;
		
		// Built in code and placed in the RelativeLayout between oracle_left and
		// page1_bottom_line.
		listView = new ListView(this);
		listView.setDivider(new ColorDrawable(Color.parseColor("#AAAAAA")));
		listView.setDividerHeight(1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		
		// RelativeLayout params
		RelativeLayout layout = findViewById(R.id.StockTableLayout);
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lay.addRule(RelativeLayout.ABOVE, R.id.page1_bottom_line);
		lay.addRule(RelativeLayout.BELOW, R.id.oracle_left);
		layout.addView(listView, lay);
		
		refreshLayout = findViewById(R.id.title_refresh);
		groupLayout = findViewById(R.id.title_group);
		addLayout = findViewById(R.id.title_add);
		setupTouchListeners();
		
		String groupName = app.stockList.getCurrentGroup().getName();
		TextView title = findViewById(R.id.StockTitle);
		title.setText(groupName);
		
		// refreshTask reschedules itself every AppSettings.pollTime seconds, so a pollTime of 5 gives
		// 5000 ms. onDestroy removes it.
		timerHandler.postDelayed(refreshTask, AppSettings.pollTime * 1000);
		
		// 启动3秒后刷新
		new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ignored) {}
				notifyRefresh();
			}
		}.start();
	}
	
	
	@Override
	protected void onDestroy() {
		// Cleared so a last pass of the refresh thread does not post message 1.
		windowFocused = false;
		timerHandler.removeCallbacks(refreshTask);
		
		// finished must be set before the notify below so the woken thread leaves its loop on the
		// next check; join() waits for a fetch under way to end.
		finished = true;
		synchronized (refreshLock) {
			Page1Activity.refreshLock.notifyAll();
		}

		try {
			// Blocks the UI thread until any notifyOrWait call already under way returns.
			refreshThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key code goes to the app and true is returned, so the default back handling does not
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			app.handleNotificationAction(event.getKeyCode());
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from the data already held on every resume, for example after returning from
		// DepotEdit or DetailData.
		postMessage("onResume", 0);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		windowFocused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
	
	// Inside this handler, processing the result.   
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			// While the app is exiting, messages are dropped without touching the dialog or the
			// list.
			if (app.pendingExit) {
				super.handleMessage(msg);
				return;
			}
			
			// Any message that reaches this point closes a dialog opened by the refresh button,
			// whatever its source.
			if (null != progressDialog) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// what 0 redraws the list; what 1 means a fetch left the group not loaded, and the
			// refresh thread posts it only while the window is focused.
			switch (msg.what) {
			case 0:
				Log.d("Page1", "type=" + msg.what + ", source=" + msg.obj + 
						", RunInBack=" + app.pendingExit + ", WindowFocus=" + windowFocused);
				updateList();
				break;
			case 1:
				UiUtils.showShortToast(Page1Activity.this, getString(R.string.sse_stock_not_ready));
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long idInDb) {
			app.stockList.getCurrentGroup().setSelectedIndex(position);
			QuoteItem sr = (QuoteItem)adapter.getItem(position);
			// The flag survives redraws that reuse rows but is lost when updateList rebuilds them.
			sr.highlighted = !sr.highlighted;
			adapter.notifyDataSetChanged();
		}
	};
	
	private OnCreateContextMenuListener contextMenuListener = new OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenuInfo menuInfo) {
			// The row index also indexes the group's stocks, because updateList builds rows in
			// stock order.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			Log.d("Page1", "ContextMenu:" + adapter.getCode(info.position));
			menu.setHeaderTitle(getString(R.string.info_menu));
			// Item ids 0 to 3 match the group-0 cases of onContextItemSelected.
			menu.add(0, 0, 0, getString(R.string.alarm_setup));
			menu.add(0, 1, 0, getString(R.string.depot_setup));
			menu.add(0, 2, 0, getString(R.string.ShowDetails));
			menu.add(0, 3, 0, getString(R.string.DeleteStock));
		}
	};
	
	private void showClearConfirm() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.Confirm))
		.setMessage(getString(R.string.clear_group_confirm))
		.setPositiveButton(
				getString(R.string.OK),
				
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With at most one group, the group is emptied instead of removed, so a
						// current group remains. Otherwise the current group is removed.
						if (app.stockList.getGroupCount() <= 1)
							app.stockList.getCurrentGroup().clear();
						else
							app.stockList.removeGroup(app.stockList.getCurrentIndex());
						app.saveMyStock();
						// Re-reads the current group's name into the title and requests a refresh.
						refreshTitle();
						return;
					}
				})
				.setNegativeButton(getString(R.string.Cancel), null).show();
	}
	
	private void showRenameDialog() {
		final EditText input = new EditText(this);
		input.setText(app.stockList.getCurrentGroup().getName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.txtRename));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(input);
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = input.getText().toString();
				int index = app.stockList.indexOfGroup(newName);
				// Renaming to the group's own current name is also rejected, since indexOfGroup
				// finds it. An empty name is accepted unless another group already has it.
				if (index >= 0) {
					UiUtils.showDialogWithTitle(Page1Activity.this, getString(R.string.txt_Add), 
						String.format(getString(R.string.sse_format_name_used), newName), getString(R.string.OK));
					return;
				}
				((TextView)findViewById(R.id.StockTitle)).setText(newName);
				app.stockList.getCurrentGroup().setName(newName);
				app.saveMyStock();
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), null);
		builder.create().show();
	}
	
	private void setupTouchListeners() {
		refreshLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true below consumes ACTION_DOWN, which makes ACTION_UP arrive here;
				// the action runs only on ACTION_UP.
				highlightLayout(event, refreshLayout);
				
				if (MotionEvent.ACTION_UP == event.getAction()) {
					// Kept in the field so uiHandler dismisses it when the next message arrives.
					progressDialog = new ProgressDialog(Page1Activity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.txt_Refreshing));
					progressDialog.setIndeterminate(false);
					progressDialog.setCancelable(true);
					progressDialog.show();
					notifyRefresh();
				}
				
				return true;
			}
		});
		
		groupLayout.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getString(R.string.txt_StockGroup));
				menu.add(1, 0, 0, getString(R.string.txt_Add));
				menu.add(1, 1, 0, getString(R.string.txt_Clear));
				menu.add(1, 2, 0, getString(R.string.txt_RenameGroup));
				
				// Added with group and id 0, the same as the row menu's alarm item; being disabled
				// keeps it from being chosen.
				MenuItem stockGroups = menu.add(getString(R.string.txt_StockGroups));
				stockGroups.setEnabled(false);
				
				for (int i = 0; i < app.stockList.getGroupCount(); ++i) {
					// Group 2 item ids are group indexes; onContextItemSelected passes the id
					// straight to setCurrentIndex.
					MenuItem mit = menu.add(2, i, 0, app.stockList.getGroup(i).getName());
					if (app.stockList.getCurrentIndex() == i)
						mit.setCheckable(true).setChecked(true);
				}
				// Exclusive checking makes the group list behave like radio buttons, with the
				// current group checked.
				menu.setGroupCheckable(2, true, true);
			}
		});
		
		groupLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightLayout(event, groupLayout);
				
				if (MotionEvent.ACTION_UP == event.getAction()) {
					// The group menu opens when the finger lifts, not on a long press.
					v.showContextMenu();
				}
				
				return true;
			}
		});
		
		addLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				highlightLayout(event, addLayout);
				
				if (MotionEvent.ACTION_UP == event.getAction()) {
					Intent intent = new Intent(Page1Activity.this, AddStock.class);
					// The result arrives as request code 1 in onActivityResult.
					startActivityForResult(intent, 1);
				}
				
				return true;
			}
		});
	}
	
	private void updateList() {
		// With no groups the list is emptied; getCurrentGroup() is not called.
		if (0 == app.stockList.getGroupCount()) {
			adapter.clear();
			return;
		}
		
		// When the row count differs from the stock count, all rows are rebuilt as new QuoteItems.
		// Otherwise the existing items are updated in place and keep their highlight.
		boolean recreate = false;
		StockMonitor current = app.stockList.getCurrentGroup();
		if (adapter.getCount() != current.getCount()) {
			adapter.clear();
			recreate = true;
		}
		
		if (!current.isLoaded() && !firstLoad) {
			Log.w("Page1", getString(R.string.sse_stock_not_ready) + ", RefreshErrors=" + refreshErrors);
			
			// The increment runs only while focused. A toast appears when the count reaches 3, 9,
			// 15 and so on, because 3 % 6, 9 % 6 and 15 % 6 all equal 3.
			if (windowFocused && ++refreshErrors % 6 == 3)
				UiUtils.showToast(this, getString(R.string.sse_stock_not_ready), Toast.LENGTH_SHORT);
		} else
			refreshErrors = 0;
		
		final Resources resources = getResources();
		for (int i = 0; i < current.getCount(); ++i) {
			boolean highlighted = false;
			Position sd = current.getStock(i);
			
			QuoteItem sr = null;
			if (recreate)
				sr = new QuoteItem();
			else {
				sr = (QuoteItem)adapter.getItem(i);
				highlighted = sr.highlighted;
			}
			
			// A zero in field 0 gets the red camera icon; otherwise field 1 picks the icon through
			// changeColorRes.
			if (sd.getField(0).getValue() == 0)
				sr.iconRes = R.drawable.red_camera;
			else
				sr.iconRes = AppSettings.changeColorRes(sd.getField(1));
			
			sr.highlighted = highlighted;
			sr.visible = sd.checked;
			sr.code = sd.getCode();
			sr.name = sd.getName();
			sr.price = sd.getField(0).format();
			sr.change = sd.getField(1).format() + "%";
			sr.changeRate = sd.getField(2).format();
			sr.volume = sd.getField(12).format() + "%";
			// Each of these cells shows its label and its value on two lines.
			sr.amount = String.format("昨收:\n%s", sd.getField(3).format());
			sr.high = String.format("最高:\n%s", sd.getField(5).format());
			sr.low = String.format("最低:\n%s", sd.getField(6).format());
			sr.extra = String.format("委比:\n%s", sd.getField(10).format());
			
			if (sr.visible)
				sr.textColor = AppSettings.changeColor(sd.getField(1));
			else
				sr.textColor = resources.getColor(R.color.c_row_color_hidden);
			
			// Only new items are added; reused items are already in the adapter.
			if (recreate)
				adapter.add(sr);
		}
		
		firstLoad = false;
		// Needed because reused items were changed in place, and the adapter does not know about
		// that.
		adapter.notifyDataSetChanged();
	}
	
	private class RefreshThread extends Thread {
		@Override
		public void run() {
			while (!finished) {  			
				// refreshRequested and finished are read under refreshLock, so a request or the end
				// that arrives while this thread fetches is kept for the next pass, not lost; the
				// fetch runs outside the lock, so notifyRefresh never waits for it.
				synchronized (refreshLock) {
					try {
						// 释放refreshLock到waitingSet中
						while (!refreshRequested && !finished)
							refreshLock.wait();
						// Cleared under the lock, so a request made during the fetch sets it again
						// and causes one more pass. Several requests made before the wake-up
						// collapse into a single fetch.
						refreshRequested = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} // end synchronized 
				// Checked after waking, so the wake-up from onDestroy does not start a fetch.
				if (finished)
					break;
				app.stockList.getCurrentGroup().notifyOrWait(true);
				// A loaded group gets a redraw; otherwise message 1 is posted only while the
				// window is focused.
				if (app.stockList.getCurrentGroup().isLoaded())
					postMessage("ActRefresh", 0);
				else if (windowFocused)
					postMessage("ActRefresh", 1);
			} // end while
			
			Log.d("Page1", "ActRefresh退出");
		}
	}
	
	/**
	 * refreshLock is private, and in this class only RefreshThread waits on it, so notify is
	 * enough to wake it.
	 */
	public static void notifyRefresh() {
		synchronized (refreshLock) {
			refreshRequested = true;
			refreshLock.notify();
		}
	}
	
	/**
	 * Callable from any class. The title update is posted to the UI thread, while the refresh
	 * request is sent right away without waiting for it.
	 */
	public static void refreshTitle() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String groupName = instance.app.stockList.getCurrentGroup().getName();
				TextView title = instance.findViewById(R.id.StockTitle);
				title.setText(groupName);
			}
		});
		
		notifyRefresh();
	}
	
	private void highlightLayout(MotionEvent event, LinearLayout layout) {
		// Only ACTION_DOWN and ACTION_UP change the background; every other action leaves it as it
		// is.
		if (MotionEvent.ACTION_DOWN == event.getAction())
			layout.setBackgroundResource(R.drawable.title_on);
		else if (MotionEvent.ACTION_UP == event.getAction())
			layout.setBackgroundResource(R.drawable.title_off);
	}
	
	/**
	 * Redraws from the data already held; it neither wakes RefreshThread nor fetches, and it
	 * reposts itself after each send.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			// 刷新显示
			Message message = new Message();
			message.obj = "Automatic";
			message.what = 0;
			uiHandler.sendMessage(message);
			timerHandler.postDelayed(this, AppSettings.pollTime * 1000);
		}
	};
	
	/**
	 * Created during construction on the UI thread, so its posts run there.
	 */
	private Handler timerHandler = new Handler();
	
	/**
	 * Callable from RefreshThread; the message is handled on the UI thread by uiHandler.
	 */
	private void postMessage(Object obj, int what) {
		// Put the message into the queue, next looper thread will retrive
		// this message and execute the handleMessage method.
		Message message = new Message();
		message.obj = obj;
		message.what = what;
		uiHandler.sendMessage(message);
	}
	
	private void showAddStockDialog() {
		LayoutInflater factoryInflater = LayoutInflater.from(this);
		View view = factoryInflater.inflate(R.layout.new_addstock, null);
		final TextView txtNotice = view.findViewById(R.id.addstock_txt);
		final Spinner spiMarkets = view.findViewById(R.id.addstock_spinner);
		final EditText edtGroupName = view.findViewById(R.id.addstock_list);
		final CheckBox chkHideDelay = view.findViewById(R.id.autohide);
		
		// indexes[0] is used below, so at least one market must be returned or this dialog throws.
		final IndexInfo indexes[] = QuoteSource.getMarkets();
		ArrayList<String> allMarkets = new ArrayList<String>();
		
		for (int i = 0; i < indexes.length; ++i)
			allMarkets.add(indexes[i].prefix);
		
		txtNotice.setText(String.format(getString(R.string.txt_GroupName), indexes[0].name));
		spiMarkets.setAdapter(new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_dropdown_item, allMarkets));
		spiMarkets.setSelection(0);
		spiMarkets.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The seed is the chosen prefix plus the group count plus one; for example, prefix
				// P with 2 groups gives P3.
				String seedName = indexes[position].prefix +
						(app.stockList.getGroupCount() + 1);
				edtGroupName.setText(seedName);
				// Puts the cursor at the end of the seed so the user can type on.
				edtGroupName.setSelection(seedName.length(), seedName.length());
				
				String notice = String.format(getString(R.string.txt_GroupName), indexes[position].name);
				txtNotice.setText(notice);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Sets the same seed before any spinner selection event arrives.
		String seedName = indexes[0].prefix +
				(app.stockList.getGroupCount() + 1);
		edtGroupName.setText(seedName);
		edtGroupName.setSelection(seedName.length(), seedName.length());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.txt_Add));
		builder.setIcon(android.R.drawable.ic_input_add);
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.OK), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = edtGroupName.getText().toString();
				boolean autohide = chkHideDelay.isChecked();
				
				// A name already in use is rejected with a message, and the dialog closes without
				// adding a group.
				int index = app.stockList.indexOfGroup(name);
				if (index >= 0) {
					UiUtils.showDialogWithTitle(Page1Activity.this, getString(R.string.txt_Add), 
							String.format(getString(R.string.sse_format_name_used), name), getString(R.string.OK));
					return;
				}
				
				int typeIndex = spiMarkets.getSelectedItemPosition();
				// The quote source comes from the chosen market's prefix, and the checkbox value
				// goes to the new StockMonitor.
				QuoteSource source = QuoteSource.create(indexes[typeIndex].prefix);		
				StockMonitor monitor = new StockMonitor(name, source, autohide);
				app.stockList.addGroup(monitor);
				app.saveMyStock();
				// Refreshes the title from the current group and requests a refresh.
				refreshTitle();
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), null);
		builder.create().show();
	}
}
