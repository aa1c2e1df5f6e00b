/*
 * Shows friends as list rows, each with a checkbox and a settings menu, and keeps the selection in
 * step with the main activity. The visible friend and participant lists are the caller's own
 * lists; filter refills them in place from full copies taken at construction. Ticks are stored per
 * friend by position in the full list, so a tick survives any search. Each tick or untick adds or
 * removes the friend in the activity's notify list. The invite button is then enabled only while
 * that list is non-empty.
 */
package com.renbevia.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ArrayAdapterFriends extends BaseAdapter
{
	/**
	 * Cached in each row's tag, so a recycled row skips the findViewById lookups.
	 */
	static class ModelViewHolder
	{
		LinearLayout layout;
		TextView name;
		TextView id;
		CheckBox checkBox;
		ImageView imageView;
	}
	
	/**
	 * The caller's list, emptied and refilled by filter, so the caller also sees each search
	 * result.
	 */
	private List<PhoneBookModelViewFriend> modelViewList;
	private List<Participant> participantsList;
	/**
	 * Snapshot of the full friend list. Filter rebuilds from it, and getView maps a visible friend
	 * back to its index here to read itemChecked.
	 */
	private ArrayList<PhoneBookModelViewFriend> originalValuesList;
	private ArrayList<Participant> originalParticipantsList;
	/**
	 * One flag per friend of the full list, indexed by the friend's place in it, so a tick stays
	 * with its friend through any search.
	 */
	private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();
	private Context mContext;
	private PhoneBookController phoneDialog;
	private int layoutId;
	/**
	 * True from the moment a settings popup opens until one of its items is clicked.
	 */
	private boolean isMenuShown;
	/**
	 * Starts true, and any popup item click clears it; nothing in this class sets it back to true.
	 */
	private boolean isTouchHandled = true;
	
	
	public ArrayAdapterFriends(Context context, int layoutId, List<PhoneBookModelViewFriend> modelViewList, List<Participant> participantsList, PhoneBookController phoneDialog)
	{
		this.mContext = context;
		this.layoutId = layoutId;
		this.modelViewList = modelViewList;
		this.participantsList = participantsList;
		this.phoneDialog = phoneDialog;
		
		// Every friend starts unticked, and the list gets one entry per friend, matching the full
		// snapshot taken below.
		for(int i = 0; i < this.modelViewList.size(); i++)
		{
			itemChecked.add(i, false);
		}
		
		// Copies are needed because filter clears the caller's lists; without them the full set
		// would be lost after the first search.
		originalValuesList = new ArrayList<PhoneBookModelViewFriend>();
		originalValuesList.addAll(this.modelViewList);
		
		originalParticipantsList = new ArrayList<Participant>();
		originalParticipantsList.addAll(this.participantsList);
	
	}



	
	public List<PhoneBookModelViewFriend> GetModelViewListFriends()
	{
		return modelViewList;
	}
	
	public ArrayList<PhoneBookModelViewFriend> GetOriginalValuesList()
	{
		return originalValuesList;
	}
	
	public ArrayList<Boolean> GetItemChecked()
	{
		return itemChecked;
	}
	
	public boolean IsMenuShown()
	{
		return isMenuShown;
	}
	
	public boolean IsTouchHandled()
	{
		return isTouchHandled;
	}
		
	
		
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View row, ViewGroup parent)
	{
		ModelViewHolder holder = null;
		
		// Row sizes derive from screen width minus 20: the text block gets 88% and the menu icon a
		// 9% square. For example, 1080 gives 1060, so 932 and 95 pixels with integer division.
		int width = ((MainActivity) mContext).GetScreenWidth() - 20;
		
		// All view setup, fonts and layout params run only for newly inflated rows; recycled rows
		// reuse them through the holder.
		if(row == null)
		{
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			row = mInflater.inflate(layoutId, null);
			
			holder = new ModelViewHolder();
			
	
			holder.layout = (LinearLayout) row.findViewById(R.id.viewGroupLayout);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width * 88/100, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			holder.layout.setLayoutParams(layoutParams);
	
			holder.name = (TextView) row.findViewById(R.id.textViewNameFriend);
			Typeface custom_font=Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Bold.ttf");
			holder.name.setTypeface(custom_font);
			holder.name.setTextSize(17.0f);
	
	
			holder.id = (TextView) row.findViewById(R.id.textViewPhoneFriend);
			Typeface custom_font_number=Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
			holder.id.setTypeface(custom_font_number);
	
			holder.checkBox = (CheckBox) row.findViewById(R.id.checkBoxItemFriend);
			
			holder.imageView = (ImageView) row.findViewById(R.id.phoneBookFriendSettings);
			holder.imageView.setImageResource(R.drawable.user_menu);
			RelativeLayout.LayoutParams imageparams = new RelativeLayout.LayoutParams(width * 9/100, width * 9/100);
			imageparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageparams.addRule(RelativeLayout.RIGHT_OF, R.id.viewGroupLayout);
			holder.imageView.setLayoutParams(imageparams);

			row.setTag(holder);
		}
		else
		{
			holder = (ModelViewHolder) row.getTag();
		}
		
		row.setPadding(20, 5, 20, 20);
	
		final ModelViewHolder modelHolder = (ModelViewHolder) row.getTag();
		final PhoneBookModelViewFriend modelView = modelViewList.get(position);
		// indexOf matches by equals, so a friend equal to another maps to the first one in the
		// full list.
		final int index = originalValuesList.indexOf(modelView);

		
		
		// Names over 25 characters are cut to 25 plus "...", so a 30-character name shows as 28
		// characters.
		if (modelView.name.length() > 25)
		{
			String userNamePart = modelView.name.substring(0, 25);
			modelHolder.name.setText(userNamePart + "...");
		}
		else
		{
			modelHolder.name.setText(modelView.name);
		}

		modelHolder.id.setText(modelView.id);

		// The listener is set again on every bind, so it always refers to this row's current
		// friend and index, not to the friend the row last showed.
		modelHolder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					itemChecked.set(index, true);

					((MainActivity) mContext).GetListOfFriendsToNotify().add(modelView);

				} else if (!cb.isChecked()) {

					itemChecked.set(index, false);

					((MainActivity) mContext).GetListOfFriendsToNotify().remove(modelView);
				}

				// At least one selected friend makes the invite button clickable and opaque; zero
				// selected dims it to 0.3 and disables it. The dialog is told either way.
				int countSelectedUsers = ((MainActivity) mContext).GetListOfFriendsToNotify().size();

				if (countSelectedUsers > 0) {
					PhoneBookController.inviteButton.setClickable(true);
					PhoneBookController.inviteButton.setAlpha(1f);
					phoneDialog.setIsUserSelected(true);

				} else {
					PhoneBookController.inviteButton.setClickable(false);
					PhoneBookController.inviteButton.setAlpha(0.3f);
					phoneDialog.setIsUserSelected(false);
				}
			}
		});
		
		// Set after the listener, and setChecked does not fire an OnClickListener, so restoring a
		// recycled row's state leaves the notify list unchanged.
		modelHolder.checkBox.setChecked(itemChecked.get(index));
		
		modelHolder.imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				System.out.println("Settings button clicked");
				isMenuShown = true;
				
				// Anchored to the row's menu icon. Items are told apart below by comparing their
				// titles with string resources, so the titles must match those strings.
				PopupMenu popup = new PopupMenu(mContext, modelHolder.imageView);
				
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.manage_friends_menu, popup.getMenu());

				popup.show();
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{

					public boolean onMenuItemClick(MenuItem item)
					{
						if (item.getTitle().equals(mContext.getResources().getString(R.string.menu_edit)))
						{
						
						// The participant is taken by row position from participantsList, which
						// filter narrows with the same search text as the friend list.
						DialogChangeUserName editDialog= new DialogChangeUserName(mContext, participantsList.get(position));
						editDialog.setTitle(mContext.getResources().getString(
								R.string.user_management_dialogue_edit_user_name));
						editDialog.show();
						
						// A ticked friend is unticked and dropped from the notify list, and the
						// invite button state is recomputed the same way as in the checkbox
						// listener.
						if(modelHolder.checkBox.isChecked())
						{
							itemChecked.set(index, false);

							((MainActivity) mContext).GetListOfFriendsToNotify().remove(modelView);
							
							int countSelectedUsers = ((MainActivity) mContext).GetListOfFriendsToNotify().size();

							if (countSelectedUsers > 0) {
								PhoneBookController.inviteButton.setClickable(true);
								PhoneBookController.inviteButton.setAlpha(1f);
								phoneDialog.setIsUserSelected(true);

							} else {
								PhoneBookController.inviteButton.setClickable(false);
								PhoneBookController.inviteButton.setAlpha(0.3f);
								phoneDialog.setIsUserSelected(false);
							}
						}
						
						// Syncs the visible checkbox with the cleared flag, since setting the flag
						// alone does not redraw the box.
						modelHolder.checkBox.setChecked(itemChecked.get(index));
						
						isMenuShown = false;
						// Marks the touch as consumed by the menu; read through IsTouchHandled.
						isTouchHandled = false;
						
						return true;
						}
						else if (item.getTitle().equals(mContext.getResources().getString(R.string.menu_remove)))
						{
							// Handled the same way as edit: the dialog opens, then any tick on
							// this friend is cleared.
							DeleteUserDialog deleteDialog= new DeleteUserDialog(mContext, participantsList.get(position));
							deleteDialog.setTitle(mContext.getResources().getString(
									R.string.user_management_dialogue_remove_user));
							deleteDialog.show();
							
							if(modelHolder.checkBox.isChecked())
							{
								itemChecked.set(index, false);

								((MainActivity) mContext).GetListOfFriendsToNotify().remove(modelView);
								
								int countSelectedUsers = ((MainActivity) mContext).GetListOfFriendsToNotify().size();

								if (countSelectedUsers > 0) {
									PhoneBookController.inviteButton.setClickable(true);
									PhoneBookController.inviteButton.setAlpha(1f);
									phoneDialog.setIsUserSelected(true);

								} else {
									PhoneBookController.inviteButton.setClickable(false);
									PhoneBookController.inviteButton.setAlpha(0.3f);
									phoneDialog.setIsUserSelected(false);
								}
							}
							
							modelHolder.checkBox.setChecked(itemChecked.get(index));
							
							isMenuShown = false;
							isTouchHandled = false;
							
							return true;
							
						}
						else
						{
							isMenuShown = false;
							isTouchHandled = false;
							
							// Returning false leaves any other menu item unconsumed.
							return false;
						}
					}
				});
				
				
			}
		});
		

		
		return row;
	}


	/**
	 * Matches case-insensitively in the default locale, by substring, on friend names and
	 * participant user names separately. Empty text restores both full lists. For example, "an"
	 * keeps "Anna" and "Dana".
	 */
	public void filter(String charText)
	{
		charText = charText.toLowerCase(Locale.getDefault());
		modelViewList.clear();
		participantsList.clear();

        if (charText.length() != 0)
        {
        	 for (PhoneBookModelViewFriend friend : originalValuesList)
             {   	 
                 if (friend.getName().toLowerCase(Locale.getDefault()).contains(charText))
                 {
                     modelViewList.add(friend);
                 }
             }
        	 for(Participant part : originalParticipantsList)
        	 {
        		 if(part.GetUserName().toLowerCase(Locale.getDefault()).contains(charText))
        		 {
        			 participantsList.add(part);
        		 }
        	 }
        }
        else
        {
        	modelViewList.addAll(originalValuesList);
        	participantsList.addAll(originalParticipantsList);
        }
        
        // Makes the list redraw from the refilled modelViewList.
        notifyDataSetChanged();
       
	}
	

	@Override
	public int getCount()
	{
		return modelViewList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return modelViewList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id, so ids change when filtering shifts rows.
		return position;
	}

}
