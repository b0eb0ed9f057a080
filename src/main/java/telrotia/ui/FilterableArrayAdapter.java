/*
 * Adapts a list to single-TextView rows and lets a Filter narrow that list by typed text. Each row
 * is inflated from one layout or reused from a recycled view, and the item's text or its toString
 * goes into the TextView. The first filter pass snapshots the current list into originalValues,
 * and every later pass filters that snapshot. Publishing swaps the shown list for the result, so
 * getCount, getItem and the views follow the last published filter. Filtering runs on Filter's
 * worker thread and publishing on the UI thread, and lock guards the snapshot copies.
 */
package telrotia.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {
  /**
   * The list shown: at first the caller's list itself, then the list from the latest
   * publishResults.
   */
  private List<T> objects;

  protected ItemFilter filter;

  protected final Object lock = new Object();

  /**
   * Unfiltered items, captured on the first filter pass and used as the source for every later
   * pass; null until then.
   */
  protected ArrayList<T> originalValues;

  protected int dropDownResource;

  /**
   * Zero means the inflated view is itself the TextView; otherwise this is the id of the TextView
   * inside it.
   */
  protected int fieldId = 0;

  protected int resource;

  protected LayoutInflater inflater;

  public FilterableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
    // The given id becomes both the row layout and the drop-down layout, and fieldId stays 0, so
    // that layout's root must be a TextView.
    init(context, textViewResourceId, 0, objects);
  }
  
  public int getCount() {
    return objects.size();
  }

  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return createViewFromResource(position, convertView, parent, dropDownResource);
  }

  /**
   * Created on first use and then reused, so all callers share one filter.
   */
  public Filter getFilter() {
    if (filter == null) {
      filter = new ItemFilter();
    }

    return filter;
  }

  public T getItem(int position) {
    return objects.get(position);
  }

  /**
   * The id is just the position, so ids shift whenever the filtered list changes.
   */
  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    return createViewFromResource(position, convertView, parent, resource);
  }

  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.dropDownResource = resource;
    this.resource = resource;
    this.objects = objects;
    fieldId = textViewResourceId;
  }

  private View createViewFromResource(int position, View convertView, ViewGroup parent,
      int resource) {
    View view;
    TextView text;

    // Reuses a recycled row when one is offered; it must come from the same layout, because only
    // its TextView is looked up.
    if (convertView == null) {
      view = inflater.inflate(resource, parent, false);
    } else {
      view = convertView;
    }

    try {
      if (fieldId == 0) {
        // If no custom field is assigned, assume the whole resource is a
        // TextView
        text = (TextView) view;
      } else {
        // Otherwise, find the TextView field within the layout
        text = view.findViewById(fieldId);
      }
    } catch (ClassCastException e) {
      Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
      // Both a layout root that is not a TextView and a fieldId that names a non-TextView end up
      // here.
      throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
    }

    T item = getItem(position);
    // CharSequence items keep any styling they carry; anything else shows its toString.
    if (item instanceof CharSequence) {
      text.setText((CharSequence) item);
    } else {
      text.setText(item.toString());
    }

    return view;
  }
  
  private class ItemFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
      // Initiate our results object
      FilterResults results = new FilterResults();
  
      // Keep a copy of the unfiltered items on first use
      if (originalValues == null) {
        synchronized (lock) {
          originalValues = new ArrayList<T>(objects);
        }
      }
  
      // No prefix is sent to filter by so we're going to send back the original array
      if (prefix == null || prefix.length() == 0) {
        synchronized (lock) {
          // Published as a new list so that objects and originalValues stay separate lists.
          ArrayList<T> list = new ArrayList<T>(originalValues);
  	      results.values = list;
  	      results.count = list.size();
        }
      } else {
        // Lower-casing both the prefix and each item makes the match case-insensitive.
        String prefixString = prefix.toString().toLowerCase();
        
        // Something was sent to filter on
        ArrayList<T> values = originalValues;
        int count = values.size();
          
        ArrayList<T> newValues = new ArrayList<T>(count);

        for (int i = 0; i < count; i++) {
          T value = values.get(i);
          String valueText = value.toString().toLowerCase();
  
          // First match against the whole, non-splitted value
          if (valueText.startsWith(prefixString)) {
            newValues.add(value);
          } else {
            // Words are split on single spaces, so a prefix that contains a space can only match
            // through the whole-string test above.
            String[] words = valueText.split(" ");
            int wordCount = words.length;
              
            // Start at index 0, in case valueText starts with space(s)
            for (int k = 0; k < wordCount; k++) {
              // Any word that contains the text matches, not only words that start with it. For
              // "New York", "york" matches, and so does "ork", because "york".indexOf("ork") is 1.
              if (words[k].indexOf(prefixString) >= 0) {
                newValues.add(value);
                // Stops at the first matching word so each item is added at most once.
                break;
              }
            }
          }
        }
          
        results.values = newValues;
        results.count = newValues.size();
      }
        
      return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
  	  // From here on the adapter shows the filtered list; an empty prefix restores a copy of all
  	  // items.
  	  objects = (List<T>) results.values;

      // An empty result invalidates the data set instead of reporting a change.
      if (results.count > 0) {
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }
    }
  }
}
