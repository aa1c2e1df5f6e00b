/*
 * A list adapter for phone contacts with one checkbox per row and a name search. It shows the
 * caller's list, which filter changes in place, and keeps a full copy taken at construction that
 * filter rebuilds from. Ticks are kept by position in the full copy and mirrored in MainActivity's
 * list of contacts to add. The size of that list enables or greys out PhoneBookController's static
 * invite button.
 */
package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhoneBookAdapter extends BaseAdapter {
	
	/**
	 * This is the caller's own list object; filter clears and refills it, so the caller sees those
	 * changes.
	 */
	private List<PhoneBookAdapterModelView> modelViewList;
	private ArrayList<PhoneBookAdapterModelView> originalValuesList;
	
	/**
	 * Checked state is indexed by the contact's place in the full list, so a tick stays with its
	 * contact through any search.
	 */
	private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();
	
	private Context mContext;
	private int layoutId;
	private PhoneBookController phoneDialog;
	
	public PhoneBookAdapter(Context context, int layoutId, List<PhoneBookAdapterModelView> objects, PhoneBookController phoneDialog) {
		
		this.mContext = context;
		this.layoutId = layoutId;
		this.modelViewList = objects;		
		this.phoneDialog = phoneDialog;
		
		// One false per contact, filled while the shown list still holds every contact.
		for (int i=0;i<getCount();i++)
		{
			itemChecked.add(i, false);
		}
		
		// Taken once, so filter always searches the contacts present at construction.
		originalValuesList = new ArrayList<PhoneBookAdapterModelView>();
		originalValuesList.addAll(modelViewList);
	}
	
	public ArrayList<Boolean> GetItemChecked()
	{
		return itemChecked;
	}
	
	public List<PhoneBookAdapterModelView> GetModelViewList()
	{
		return modelViewList;
	}
	
	public ArrayList<PhoneBookAdapterModelView> GetOriginalValuesList()
	{
		return originalValuesList;
	}
	

	@Override
	public int getCount() {
		
		return modelViewList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return modelViewList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The position in the currently shown list, so the same contact gets a different id after
		// filtering.
		return position;
	}
	
	public static class ModelViewHolder
	{
		CheckBox checkBox;
		TextView name;
		TextView phone;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		
		// A row is inflated and its holder built only when no recycled view is offered; recycled
		// rows reuse the holder kept in their tag.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(layoutId, null);

            ModelViewHolder holder = new ModelViewHolder();

            holder.name = (TextView)row.findViewById(R.id.textViewName);
            
            Typeface custom_font = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Bold.ttf");
            holder.name.setTypeface(custom_font);
            holder.name.setTextSize(17);
            
            holder.phone = (TextView)row.findViewById(R.id.textViewPhone);
            
            Typeface custom_font_number = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
            holder.phone.setTypeface(custom_font_number);
            
            holder.checkBox = (CheckBox)row.findViewById(R.id.checkBoxItem);
            row.setTag(holder);
		}
		else
		{
			ModelViewHolder holder = (ModelViewHolder)row.getTag();
		}
		
		row.setPadding(20, 5, 20, 20);
		
		final ModelViewHolder modelHolder = (ModelViewHolder)row.getTag();
		final PhoneBookAdapterModelView modelView = modelViewList.get(position);
		// Maps the shown position to the contact's place in the full list. For example, with full
		// list [A, B, C] and search showing only [C], position 0 gives index 2, so the tick is
		// stored at 2.
		final int index = originalValuesList.indexOf(modelView);
		
		modelHolder.name.setText(modelView.name);
		modelHolder.phone.setText(modelView.phone);
		
		// Set on every bind, replacing the old listener, so a recycled row acts on the contact it
		// now shows.
		modelHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                
                if (cb.isChecked())
                {
                	itemChecked.set(index, true);
                	((MainActivity)mContext).GetListOfContactsToAdd().add(modelView);
                }
                else
                if (!cb.isChecked())
                {
                	itemChecked.set(index, false);
                	((MainActivity)mContext).GetListOfContactsToAdd().remove(modelView);
                }
                
                // At least one selected contact makes the invite button clickable and fully
                // opaque; none makes it unclickable at 0.3 alpha.
                int countSelectedUsers = ((MainActivity)mContext).GetListOfContactsToAdd().size();
                
                if (countSelectedUsers > 0)
                {
                	PhoneBookController.inviteButton.setClickable(true);
                	PhoneBookController.inviteButton.setAlpha(1F);
                }
                else
                {
                	PhoneBookController.inviteButton.setClickable(false);
                	PhoneBookController.inviteButton.setAlpha(0.3F);
                }
            	
            }
        });
		
		
		// Runs after the listener is set, but setChecked does not fire an OnClickListener, so
		// rebinding never changes the selection lists.
		modelHolder.checkBox.setChecked(itemChecked.get(index));
		
		return row;
	}
	
	/**
	 * Both the query and each name are lower-cased in the default locale and matched as
	 * substrings, so "an" matches "Dana" and "Andre". An empty query restores the full list.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		modelViewList.clear();
		if (charText.length() == 0) {
			
			modelViewList.addAll(originalValuesList);
			
		} else {
			
				for (PhoneBookAdapterModelView item : originalValuesList)
				{
					if (item.GetNameText().toLowerCase(Locale.getDefault())
							.contains(charText)) {
						
						modelViewList.add(item);
					}
					
				}
			
		}
		
		// Tells the list view to redraw from the rebuilt list.
		notifyDataSetChanged();
	}

}
