package com.solrofen.plbv5.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solrofen.plbv5.R;

import java.util.List;

/** The comment list of the live screen: one msg_popupview_item row a comment. */
public class MyArrayAdapter extends ArrayAdapter<String> {
	public MyArrayAdapter(Context context, List<String> comments) {
		super(context, R.layout.msg_popupview_item, R.id.latest_comment_tv, comments);
	}
}
