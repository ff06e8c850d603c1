package com.ixlanix.topupmobi.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ixlanix.topupmobi.R;

import java.util.ArrayList;

/**
 * List of text rows, each with a button beside it. The row itself does nothing when tapped; only
 * the button reports the choice, through customButtonListener, with the row's position and text.
 */
public class ListAdapter extends ArrayAdapter<String> {

	/**
	 * Called when a row's button is pressed. position is the row's index in the list the adapter
	 * was built on, so callers use it to index their own parallel lists.
	 */
	public interface customButtonListener {
		public void onButtonClickListener(int position, String value);
	}

	private customButtonListener customListner;
	private LayoutInflater inflater;

	public ListAdapter(Context context, ArrayList<String> list) {
		super(context, R.layout.list_item, list);
		inflater = LayoutInflater.from(context);
	}

	public void setCustomButtonListner(customButtonListener listener) {
		this.customListner = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.list_item, parent, false);
		}

		final String value = getItem(position);

		TextView tvListItemText = (TextView) row.findViewById(R.id.tvListItemText);
		tvListItemText.setText(value);

		// A reused row still carries the listener of the row it showed before, so the listener
		// is set again on every call with this row's position and text.
		Button btnListItem = (Button) row.findViewById(R.id.btnListItem);
		btnListItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until a listener is set.
				if (customListner != null) {
					customListner.onButtonClickListener(position, value);
				}
			}
		});

		return row;
	}
}
