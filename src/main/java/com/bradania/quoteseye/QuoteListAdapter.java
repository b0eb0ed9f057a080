/*
 * Binds QuoteItem rows to the quote_item layout for a list. getView keeps a ViewHolder in the
 * row's tag so recycled rows skip the view lookups. It then copies every text field, the icon and
 * the colours from the item at that position. Every entry held by the adapter has to be a
 * QuoteItem, since both getView and getCode cast to it.
 */
package com.bradania.quoteseye;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import telrotia.ui.ObjectListAdapter;

public class QuoteListAdapter extends ObjectListAdapter {
    
	/**
	 * Plain row data; the strings are shown exactly as given, so whoever fills the item does the
	 * formatting.
	 */
	public static class QuoteItem {
		int iconRes;
		int textColor;
		boolean visible;
		boolean highlighted;
		String code;
		String name;
		String price;
		String change;
		String changeRate;
		String volume;
		String amount;
		String high;
		String low;
		String extra;
	}
	
    public QuoteListAdapter(Context context) {
        super(context);
    }

	private final class ViewHolder {
        public ImageView icon;
        public TextView nameView, codeView, priceView, changeView, changeRateView, volumeView;
        public TextView amountView, lowView, highView, extraView;
    }
    
    public String getCode(int index) {
        // Throws ClassCastException if the entry at index is not a QuoteItem.
        return ((QuoteItem)getItem(index)).code;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

	    if (convertView == null) {
	        holder = new ViewHolder();
	        // A new row is inflated and its child views are looked up once, then the holder is
	        // attached as the tag for reuse.
	        convertView = LayoutInflater.from(context).inflate(R.layout.quote_item, null);
	        
	        holder.icon = convertView.findViewById(R.id.iv_QuoteItem_IconFlag);
	        holder.codeView = convertView.findViewById(R.id.tv_QuoteItem_Code);
	        holder.nameView = convertView.findViewById(R.id.tv_QuoteItem_Name);
	        holder.priceView = convertView.findViewById(R.id.tv_QuoteItem_Price);
	        holder.changeView = convertView.findViewById(R.id.tv_QuoteItem_Change);
	        holder.changeRateView = convertView.findViewById(R.id.tv_QuoteItem_ChangeRate);
	        holder.volumeView = convertView.findViewById(R.id.tv_QuoteItem_Volume);
	        holder.amountView = convertView.findViewById(R.id.tv_QuoteItem_Amount);
	        holder.highView = convertView.findViewById(R.id.tv_QuoteItem_High);
	        holder.lowView = convertView.findViewById(R.id.tv_QuoteItem_Low);
	        holder.extraView = convertView.findViewById(R.id.tv_QuoteItem_Extra);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder)convertView.getTag();
	    }
	
        QuoteItem item = (QuoteItem)this.getItem(position);
	
	    //Set items.
	    holder.icon.setImageResource(item.iconRes);
	    holder.codeView.setText(item.code);
	    holder.nameView.setText(item.name);
	    holder.priceView.setText(item.price);
	    holder.changeView.setText(item.change);
	    holder.changeRateView.setText(item.changeRate);
	    holder.volumeView.setText(item.volume);
	    holder.amountView.setText(item.amount);
	    holder.highView.setText(item.high);
	    holder.lowView.setText(item.low);
	    holder.extraView.setText(item.extra);
	    	    
	    // Only the first six text views follow the item colour; amount, high, low and extra keep
	    // the layout's colour.
	    holder.nameView.setTextColor(item.textColor);
	    holder.codeView.setTextColor(item.textColor);
	    holder.priceView.setTextColor(item.textColor);
	    holder.changeView.setTextColor(item.textColor);
	    holder.changeRateView.setTextColor(item.textColor);
	    holder.volumeView.setTextColor(item.textColor);
	    
	    Resources res = context.getResources();
	    // Both branches set the background and the bar visibility, because a recycled row still
	    // carries the state of the item it showed before.
	    if (item.highlighted) {
	        convertView.setBackgroundColor(res.getColor(R.color.QuoteItemSelected));
	        convertView.findViewById(R.id.left_vertical_bar).setVisibility(View.VISIBLE);
	    } else {
	        convertView.setBackgroundColor(res.getColor(R.color.QuoteItemNormal));
	        convertView.findViewById(R.id.left_vertical_bar).setVisibility(View.GONE);
	    }
	    
	    return convertView;
    }
}
