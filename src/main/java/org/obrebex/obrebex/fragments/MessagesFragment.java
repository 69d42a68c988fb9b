/*
 * Shows the user's chat list. onResume requests the messages from the server,
 * parseMessagesResponse refills the shared items list from the JSON reply, and updateUiData binds
 * a new MessagesAdapter to the list or shows the empty placeholder. Row actions come back from the
 * adapter through the handler as messages whose arg1 is a row position: open a chat, fetch the
 * need behind a chat, or open a context menu whose delete choice blocks the chat and reloads the
 * list. A chat id saved from a push notification that matches a loaded row is turned into a
 * START_CHAT message and then cleared.
 */
package org.obrebex.obrebex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.obrebex.obrebex.MainActivity;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.MarkerItem;
import org.obrebex.obrebex.adapters.MessageItem;
import org.obrebex.obrebex.adapters.MessagesAdapter;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.RequestTask;

public class MessagesFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = MessagesFragment.class.getSimpleName();

	TextView tvTitleBarTitle;
	Button buttonTitleBarLeft;

	ListView lvMessages;
	FrameLayout flEmptyList;
	TextView tvEmptyList;

	/**
	 * These two values and MessagesAdapter.DELETE_CHAT are case labels of one switch in the
	 * handler, so all three need distinct values.
	 */
	private static final int START_CHAT = 1;
	private static final int START_NEED = 2;

	/**
	 * parseMessagesResponse clears and refills this same list in place, so the positions sent by
	 * the adapter and by updateUiData index the rows currently shown.
	 */
	ArrayList<MessageItem> items = new ArrayList<MessageItem>();
	MessagesAdapter adapter;

	/**
	 * This is the width handed to each new MessagesAdapter. initUi replaces it with a sixth of the
	 * display width, so a display width of 1080 gives 180.
	 */
	int listWidth = 100;

	/**
	 * Row index chosen for deletion, or -1 when none. Set by handler case DELETE_CHAT and reset after any
	 * context menu selection.
	 */
	int removeIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_main_list, null);

		initTitleBar();
		initUi(v);
		initGlobal();

		return v;
	}

	private void initTitleBar() {

		// The left button is hidden here but is still wired to onClick, which turns a tap on it
		// into back navigation.
		activity.ivTitleNeedLocate.setVisibility(View.GONE);

		activity.buttonTitleBarLeft.setVisibility(View.GONE);
		activity.buttonTitleBarRight.setVisibility(View.GONE);
		activity.tvTitleBarTitle.setText(getString(R.string.messages));

		activity.buttonTitleBarLeft.setOnClickListener(this);

	}

	private void initUi(View v) {

		listWidth = activity.prefLoader.getDisplayWidth() / 6;

		lvMessages = (ListView) v.findViewById(R.id.lvMain);
		flEmptyList = (FrameLayout) v.findViewById(R.id.flEmptyList);
		tvEmptyList = (TextView) v.findViewById(R.id.tvEmptyList);
		tvEmptyList.setText(getString(R.string.placeholder_messages));
	}

	private void initGlobal() {
		lvMessages.setPadding(0, 0, 0, 0);
	}

	/**
	 * Receives the row events that the adapter posts once it has this handler through setHandler,
	 * and the START_CHAT message posted by updateUiData. arg1 is always read as a row index into
	 * items.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int position = msg.arg1;
			Bundle data = new Bundle();
			// The row is looked up before the switch for every message type, so an arg1 outside
			// items throws before any case runs.
			MessageItem item = items.get(position);

			switch (msg.what) {
			case START_CHAT:
				data = new Bundle();

				// The chat screen gets everything from the row through its arguments: the unread
				// count, the need, volunteer and owner ids, the chat id, both blocked flags and
				// the volunteer name.
				data.putInt("count", item.count);
				data.putLong("idNeed", item.idNeed);
				data.putLong("idVolonteur", item.idVolonteur);
				data.putLong("idOwner", item.idOwner);
				data.putLong("idChat", item.id);
				data.putBoolean("isChatBlocked", item.isChatBlocked);
				data.putBoolean("isNeedBlocked", item.isNeedBlocked);
				data.putString("volonteurName", item.name);

				ChatFragment chatFragment = new ChatFragment();
                chatFragment.setArguments(data);
				activity.addCurrentFragmentWithStack(chatFragment, VolunteerApp.FragmentName.CHAT);

				break;

			case START_NEED:
				// Asks the server for the full need. getOneNeedListener then opens either the
				// editor or the info screen.
				activity.baseRequests.receiveOneNeed(Long.toString(item.idNeed),
						getOneNeedListener);
				break;

			case MessagesAdapter.DELETE_CHAT:
				// show the context menu offering to delete this chat
				removeIndex = position;
                onButtonClickEvent(lvMessages);
				break;
			}
			super.handleMessage(msg);
		}
	};

    /**
     * The view is registered only for the duration of one openContextMenu call, so a long press on
     * the list does not open the menu by itself. onCreateContextMenu inflates the menu and
     * onContextItemSelected handles the choice.
     */
    public void onButtonClickEvent(final View sender) {
        this.registerForContextMenu(sender);
        activity.openContextMenu(sender);
        this.unregisterForContextMenu(sender);
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.e("WTF", "PRESS CONTEXT MENU");
        activity.getMenuInflater().inflate(R.menu.menu_context_messages, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = false;
        // Context menu selections are offered to the activity's fragments in turn. Checking the
        // visible hint keeps a hidden fragment from acting on them, and returning false lets the
        // selection pass on.
        if (getUserVisibleHint()) {
            final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case R.id.menu_delete_chat:
                    // The server call runs only when DELETE_CHAT set a row, and it blocks the chat
                    // by that row's id. A non-null response reloads the list through getMessages.
                    if(removeIndex!=-1) {
                        activity.baseRequests.blockChat(items.get(removeIndex).getId(), new RequestTask.OnRequestObtainedListener() {
                            @Override
                            public void onRequestObtained(String response) {
                                if (response != null) {
                                    getMessages();
                                    Log.e(TAG, response);
                                } else {
                                    Log.e(TAG, "response == null");
                                }
                            }
                        });
                    }
                    break;
            }
            // The index is reset for any selection, even while the request is still pending. This
            // is possible because the row's id was already read when the request started.
            removeIndex=-1;
            selected = true;
        }
        return selected;
    }



	/**
	 * Only redraws from the current items with any focus value; it does not fetch the list again.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		updateUiData();
	}

	/**
	 * A non-null response rebuilds and shows the rows. A null response leaves the current list
	 * untouched.
	 */
	private void getMessages(){
		activity.baseRequests.getMessages(new RequestTask.OnRequestObtainedListener() {
			@Override
			public void onRequestObtained(String response) {
				if(response!=null) {
					parseMessagesResponse(response);
					updateUiData();
					Log.e(TAG,response);
				} else {
					Log.e(TAG,"response == null");
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.setFragmentName(VolunteerApp.FragmentName.MESSAGES);
		activity.showMainTabs();
		// The list is reloaded on every resume, including each return from a screen opened from
		// here.
		getMessages();
	}

	private void parseMessagesResponse(String response){
		try {
			JSONObject jsonObject = new JSONObject(response);

            // Only an error_code of "OK", in any letter case, counts as success. Otherwise an
            // error_text equal to the permissions_error string logs the user out.
            if (jsonObject!=null&&jsonObject.optString("error_code").equalsIgnoreCase("OK")) {

                JSONArray jsonData = jsonObject.optJSONArray("data");
                // items is cleared only when a data array is present, so a successful reply
                // without data keeps the old rows.
                if (jsonData != null) {

                    items.clear();

                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jsonMessage = jsonData.getJSONObject(i);
                        if (jsonMessage != null) {
                            MessageItem item = new MessageItem();

                            try {
                                // The opt getters give 0, "" or false for missing keys, so these
                                // fields never throw.
                                item.id = jsonMessage.optLong("chat_id");
                                item.description = jsonMessage.optString("need_name");
                                item.idNeed = jsonMessage.optLong("need_id");
                                item.idVolonteur = jsonMessage.optLong("resp_id");
                                item.idOwner = jsonMessage.optLong("need_owner");
                                item.name = jsonMessage.optString("resp_name");
                                item.isChatBlocked = jsonMessage.optBoolean("chat_in_block");
                                item.isNeedBlocked = jsonMessage.optBoolean("need_block");

                                try {
                                    // A birth date that the hyphen date format cannot parse leaves
                                    // age at its default, and the rest of the row is still read.
                                    item.age = activity.calculateAge(activity.prefLoader.sdfHyphen.parse(jsonMessage.optString("resp_birth")));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // isNull is true for both a JSON null and a missing key. resp_sex
                                // therefore maps true to 1, false to 0 and absent or null to 2.
                                if (!jsonMessage.isNull("resp_sex"))
                                    item.sex = (jsonMessage.optBoolean("resp_sex")) ? 1 : 0;
                                else
                                    item.sex = 2;

                                JSONObject jsonPhoto = jsonMessage.optJSONObject("resp_photo");
                                if (jsonPhoto != null) {
                                    item.urlPhoto = jsonPhoto.getString("path");
                                }

                                // getInt throws when a counter is missing or not a number. The
                                // finally block still adds the partly filled item and refreshes
                                // the view. The rethrown exception then ends the loop and is
                                // caught below, so later rows are not read.
                                item.thanks = jsonMessage.getInt("resp_all_thanks");
                                item.peoples = jsonMessage.getInt("resp_person_thanks");
                                item.count = jsonMessage.getInt("not_read");

                            } catch (JSONException e) {
                                throw e;
                            } finally {
                                items.add(item);
                                // This runs once per parsed row, so the adapter is rebuilt for
                                // each item and the push check sees each row as soon as it is
                                // added.
                                updateUiData();
                            }

                        }
                    }
                }
            }else{
                String error = new String(jsonObject.optString("error_text"));
                if(error.equalsIgnoreCase(this.getActivity().getString(R.string.permissions_error))){
                    activity.logout();
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateUiData(){

		if (items.size() > 0) {

            long chatId=-1;

            try {
                // A parse failure, including one caused by a null saved id, keeps chatId at -1.
                chatId = Long.parseLong(activity.prefLoader.getPushChatId2());
            }catch (Exception e){
                // no chat to open from a push notification
            }

            for (int i = 0; i < items.size(); i++) {

                MessageItem item = items.get(i);
                if (chatId==item.getId()) {
                    Message msg=new Message();
                    msg.arg1=i;

                    msg.what=MessagesFragment.START_CHAT;
                    // The saved id is cleared before sending, so the repeated updateUiData calls
                    // during parsing open the chat only once.
                    activity.prefLoader.setPushChatId2(null);
                    // The handler processes this message later, after the adapter below has been
                    // set on the list.
                    handler.sendMessage(msg);
                }
            }

            flEmptyList.setVisibility(View.GONE);

			// A new adapter is created on every call. It is given the handler so that row events
			// reach handleMessage.
			adapter = new MessagesAdapter(activity, R.layout.item_list_user_message, items, listWidth);
			adapter.setHandler(handler);
			lvMessages.setAdapter(adapter);

			adapter.notifyDataSetChanged();

		} else {
			flEmptyList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.buttonTitleBarLeft:

			activity.onBackPressed();

			break;
		}
	}
	
	/**
	 * Opens the need fetched for START_NEED. The user's own need goes to the editor, and anyone
	 * else's goes to the info screen. Any exception, such as a null or non-JSON response or a
	 * reply without owner or category, shows the connection error toast instead.
	 */
	private RequestTask.OnRequestObtainedListener getOneNeedListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			try {
				JSONObject needObject = new JSONObject(response);
				if (needObject.optString("error_code").equalsIgnoreCase("OK")) {
					Log.e(TAG, needObject.toString());
					JSONObject dataObject = needObject.optJSONObject("data");

					JSONObject ownerObject = dataObject.getJSONObject("owner");
					JSONObject categoryObject = dataObject.getJSONObject("category");

					if (dataObject != null) {

						String categoryId = categoryObject.optString("id", "");
						long ownerId = ownerObject.optLong("id", 0);

						// Missing coordinates default to 0 and missing strings to "". The photo is
						// looked up in MainActivity.mCategoriesPhotos by category id.
						MarkerItem item = new MarkerItem(dataObject.optDouble("lat", 0), dataObject.optDouble("long", 0),
								dataObject.optString("name", ""), dataObject.optString("description", ""),
								dataObject.optString("id", ""), Long.toString(ownerId), categoryId,
								MainActivity.mCategoriesPhotos.get(categoryId));

						// The owner id, which is 0 when absent, is compared with the logged-in
						// user's id from prefLoader to choose between the editor and the info
						// screen.
						if (ownerId == activity.prefLoader.getId()) {
							MyNeedFragment fragment = new MyNeedFragment();
							Bundle data = new Bundle();
							data.putBoolean("isEdit", true);
							data.putString("needId", item.getNeedId());
							fragment.setArguments(data);

							activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.MY_NEED);

						} else {
							Bundle data = new Bundle();
							data.putString("name", item.getName());
							data.putString("description", item.getDescription());
							data.putString("needId", item.getNeedId());
							data.putString("ownerId", item.getOwnerId());
							data.putDouble("needLon", item.getLongitude());
							data.putDouble("needLat", item.getLatitude());
							data.putString("photo", item.getPhoto());
							data.putBoolean("fromChat", false);
							NeedInfoFragment fragment = new NeedInfoFragment();
							fragment.setArguments(data);

							activity.addCurrentFragmentWithStack(fragment, VolunteerApp.FragmentName.NEED_INFO);
						}
					}

				} else {
                    String error = new String(needObject.optString("error_text"));
                    if(error.equalsIgnoreCase(getActivity().getString(R.string.permissions_error))){
                        activity.logout();
                    }
                }
			} catch (Exception e) {
				Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
			}
		}
	};

}
