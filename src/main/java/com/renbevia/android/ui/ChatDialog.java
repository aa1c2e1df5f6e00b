/*
 * Shows chat as a translucent dialog over the main activity's message list, with a form for
 * sending. A background thread polls the activity's chat-received flag every 100 ms and posts a
 * list refresh through a Handler, then clears the flag; dismiss ends that loop. Sending builds and
 * sends a chat command on a worker thread, while the calling thread appends a local copy of the
 * message to the shared list.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.RenbeViaCommandWrapper;

public class ChatDialog extends Dialog {

	private ListView listView;
	private BubbleChatAdapter adapter;
	private Button buttonSend;
	private EditText chatText;
	private String messageToSend;
	private MessageClass messageToAdd;
	private boolean isUserShowing;
	/**
	 * The polling loop in the constructor runs while this is true; dismiss sets it to false.
	 */
	private boolean keepWatchingForChatMessages = true;
	/**
	 * A Handler created without a looper argument binds to the constructing thread, so posted
	 * refreshes run on that thread.
	 */
	private Handler handle = new Handler();
	private Context callerContext;

	public ChatDialog(Context context, boolean isUserShowing) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.callerContext = context;
		setContentView(R.layout.bubble_chat);

		// Width is screen width minus 20 and height fills the parent; the window alpha below makes
		// it 70% opaque.
		getWindow().setLayout(((MainActivity) callerContext).GetScreenWidth() - 20, ViewGroup.LayoutParams.MATCH_PARENT);

		getWindow().getAttributes().alpha = 0.7f;

		this.callerContext = context;
		this.isUserShowing = isUserShowing;
		this.initComponents();

		new Thread(new Runnable() {

			@Override
			public void run() {

				while (keepWatchingForChatMessages) {

					// The flag is cleared only after a refresh has been posted, so each received
					// message triggers one notifyDataSetChanged.
					if (((MainActivity) callerContext).GetIsChatMessageReceived() && adapter != null ) {

						handle.post(new Runnable() {

							@Override
							public void run() {

								adapter.notifyDataSetChanged();

							}
						});

						((MainActivity) callerContext).SetIsChatMessageReceived(false);
					}

					try {

						Thread.currentThread().sleep(100);
					}

					catch (InterruptedException ie) {

						ie.printStackTrace();
					}

				}// end of while loop
			}
		}).start();

	}// end of constructor

	public void initComponents() {

		this.listView = (ListView) findViewById(R.id.bubbleListView);
		this.adapter = new BubbleChatAdapter(callerContext, R.layout.single_chat_message, ((MainActivity) callerContext).GetMessagesList());

		// The list takes 90% of screen height and the form 8%. A 1920-pixel screen gives 1728 and
		// 153.
		RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(((MainActivity) callerContext).GetScreenWidth() - 20, ((MainActivity) callerContext).GetScreenHeight() * 90 / 100);
		listViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		listViewParams.addRule(RelativeLayout.ABOVE,R.id.form);
	
		this.listView.setLayoutParams(listViewParams);
		
		// Always scrolling and stacking from the bottom keeps the newest message in view.
		this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.listView.setStackFromBottom(true);

		this.listView.setAdapter(this.adapter);

		Typeface custom_font = Typeface.createFromAsset(this.callerContext.getAssets(), "fonts/Roboto-Light.ttf");

		RelativeLayout formLayout =(RelativeLayout)findViewById(R.id.form);
		RelativeLayout.LayoutParams formLayoutParams = new RelativeLayout.LayoutParams(((MainActivity) callerContext).GetScreenWidth() - 20,  ((MainActivity) callerContext).GetScreenHeight() * 8/ 100);
		formLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		formLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		formLayout.setLayoutParams(formLayoutParams);
		
		
		this.chatText = (EditText) findViewById(R.id.bubbleChatText);
		
		// Typing is enabled when the watch-from ID is non-empty or the moved-in show mode is
		// non-zero. The send button below applies the same test.
		if (!"".equals(((MainActivity)callerContext).GetPrefs().GetWatchFromIDValue()) || 0 != ((MainActivity)callerContext).GetPrefs().GetMovedInShowMode()){
			chatText.setEnabled(true);
		}else{			
			chatText.setEnabled(false);
		}
		
		chatText.setTypeface(custom_font);
		

		this.buttonSend = (Button) findViewById(R.id.bubbleButtonSend);
		buttonSend.setTypeface(custom_font);

		this.buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Empty input is ignored, so no blank command is sent.
				if (chatText.getText().toString().length() != 0 ){

					if(""
						.equals(((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue())
						&& 0L == ((MainActivity) callerContext).GetPrefs().GetMovedInShowMode())
					{
							return;
					}else{
						sendMessage();
						FlurryAgent.onEvent(ChatDialog.this.callerContext.getResources().getString(R.string.flurry_send_chat_message));
					}
					
				}
			}
		});

	}// end of initComponents

	private void sendMessage() {

		// The text is read before chatText is cleared at the end, and the worker thread uses this
		// captured copy.
		final String textMessage = chatText.getText().toString();
		String localName = ((MainActivity) callerContext).GetPrefs().GetLocalUserName();
		int localNameLength = localName.length();

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
				command.CreateChatCommandJSONBody(((MainActivity) callerContext).GetPrefs().GetLocalUserID(), textMessage);
				((MainActivity) callerContext).SetCommandOnMain(command);
				((MainActivity) callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
				((MainActivity) callerContext).GetCommandOnMain().SetSent(true);

			}
		});

		t.start();

		// isUserShowing is passed to MessageClass as its position flag. Names over 25 characters
		// are cut to 25 without an ellipsis, so a 30-character name keeps its first 25.
		if (isUserShowing) {

			if (localNameLength > 25) {

				String name = localName.substring(0, 25);

				messageToSend = name + ": " + textMessage;

				messageToAdd = new MessageClass(messageToSend, true);

				((MainActivity) callerContext).GetMessagesList().add(messageToAdd);

			} else {

				messageToSend = localName + ": " + textMessage;

				messageToAdd = new MessageClass(messageToSend, true);

				((MainActivity) callerContext).GetMessagesList().add(messageToAdd);
			}

		} else {

			if (localNameLength > 25) {

				String name = localName.substring(0, 25);

				messageToSend = name + ": " + textMessage;

				messageToAdd = new MessageClass(messageToSend, false);

				((MainActivity) callerContext).GetMessagesList().add(messageToAdd);

			} else {

				messageToSend = localName + ": " + textMessage;

				messageToAdd = new MessageClass(messageToSend, false);

				((MainActivity) callerContext).GetMessagesList().add(messageToAdd);
			}
		}

		// Jumps to the message just added, at index size minus 1.
		listView.setSelection(((MainActivity) callerContext).GetMessagesList().size() - 1);

		// Each send registers another observer, and each one moves the selection to the last
		// message whenever the adapter reports a change.
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {

				super.onChanged();

				listView.setSelection(((MainActivity) callerContext).GetMessagesList().size() - 1);
			}
		});

		chatText.setText("");

	}// end of sendMessage

	@Override
	public void dismiss() {

		 super.dismiss();

		// Clears the open-chat state only on the controller that opened the chat, checking the
		// view controller first.
		if (ViewPictureController.isChatOpenFromViewController)
			ViewPictureController.ResetIsChatShown();
		else if(SendPicturesController.isChatOpenFromSendController)
			SendPicturesController.ResetIsChatDialogShown();
		
		// Stops the polling thread, which exits within one 100 ms sleep.
		keepWatchingForChatMessages = false;

		System.gc();

	}

}// end of ChatDialog Class
