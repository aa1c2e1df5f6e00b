/*
 * Renders chat messages as speech bubbles in a list. Each row shows the message text in a light
 * font. Left-positioned messages get one balloon drawable and left gravity; all others get the
 * other balloon and right gravity. The adapter reads straight from the list it was given, so
 * messages added to that list appear after notifyDataSetChanged.
 */
package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renbevia.android.R;

import java.util.ArrayList;
import java.util.List;

public class BubbleChatAdapter extends ArrayAdapter<MessageClass> {

	private TextView textView;
	private LinearLayout layoutTextView;
	private List<MessageClass> messagesList = new ArrayList<MessageClass>();
	private Context callerContext;

	public BubbleChatAdapter(Context context, int textViewResourceId, List<MessageClass> messagesList) {
		super(context, textViewResourceId, messagesList);

		this.callerContext = context;
		this.messagesList = messagesList;

	}

	@Override
	public int getCount() {

		return this.messagesList.size();
	}

	@Override
	public MessageClass getItem(int position) {
		return this.messagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attach false lets the row take its layout params from the
			// parent without adding the row to it yet.
			row = inflater.inflate(R.layout.single_chat_message, parent, false);

		}
		MessageClass message = messagesList.get(position);

		layoutTextView = (LinearLayout) row.findViewById(R.id.layoutGravity);
		textView = (TextView) row.findViewById(R.id.textViewMessages);
		Typeface type_text = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		textView.setTypeface(type_text);
		textView.setText(message.GetStringMessage());

		// Both balloon and gravity are set on every bind, so a recycled row never keeps the
		// previous message's side.
		textView.setBackgroundResource(message.GetMessagePositionLeft() ? R.drawable.baloon1 : R.drawable.baloon2);

		layoutTextView.setGravity(message.GetMessagePositionLeft() ? Gravity.LEFT : Gravity.RIGHT);

		return row;
	}

}
