/*
 * Shows a checkable list of people to thank, built from the JSON string passed in the fragment
 * arguments under "volontersString", and sends the chosen thanks when the user leaves. The
 * "isMustThank" argument picks both the parser (flat profiles, or entries carrying a need_id and a
 * nested "whom" user) and the sending path. Row taps come back through the handler as CHECK_THANKS
 * messages that flip the checked flag in thanksItems, the single list shared by the adapter, the
 * handler and both send methods. In normal mode, thanksListener deletes the need after the thank
 * request, and deleteListener then pops the back stack; in must-thank mode the stack is popped
 * right after the requests are issued.
 */
package org.obrebex.obrebex.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obrebex.obrebex.R;
import org.obrebex.obrebex.adapters.ThanksItem;
import org.obrebex.obrebex.adapters.ThanksListAdapter;
import org.obrebex.obrebex.app.VolunteerApp;
import org.obrebex.obrebex.tasks.RequestTask;

public class ThanksFragment extends BaseFragment implements View.OnClickListener {
	ListView lvMain;
	Button buttonLogout;
	/**
	 * Read once in onCreateView, defaulting to false; later it decides which parser fillList runs,
	 * which send path onBackPressed takes, and whether thanksListener goes on to delete the need.
	 */
	boolean isMustThank;
	ThanksListAdapter thanksAdapter;

	/**
	 * Reassigned on every parse; only the "data" array of it is used.
	 */
	JSONObject thanksObject;

	/**
	 * Replaced in initUi by a sixth of the display width before the adapter is built, e.g. 1080 px
	 * gives 180.
	 */
	int listWidth = 100;

	private static final String TAG = ThanksFragment.class.getSimpleName();
	/**
	 * Message "what" that the handler treats as a toggle; arg1 carries the row position.
	 */
	private static final int CHECK_THANKS = 1;

	/**
	 * Cleared and refilled by fillList; positions in it match the positions the adapter reports in
	 * toggle messages.
	 */
	ArrayList<ThanksItem> thanksItems = new ArrayList<ThanksItem>();

	/**
	 * Re-sets the title one second after initTitleBar posts message 0; it ignores msg.what, so any
	 * message it receives does the same.
	 */
	Handler titleHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			activity.tvTitleBarTitle.setText(getString(R.string.say_thanks));
			super.handleMessage(msg);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_main_list, null);

		// Needs activity to be attached already, because it writes straight into the activity's
		// title bar views.
		initTitleBar();

		// Throws if the fragment was created without arguments.
		isMustThank = getArguments().getBoolean("isMustThank", false);

		// initUi must run before initGlobal, since updateUiData uses lvMain and listWidth.
		initUi(v);
		initGlobal();
		return v;
	}

	@Override
	public void onResume() {
		// The name registered here is the back-stack name that outMustThanks and deleteListener
		// later pop inclusively.
		activity.setFragmentName(VolunteerApp.FragmentName.THANKS);
		activity.hideAllTabs();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// The title's delayed re-set must not outlive the screen.
		titleHandler.removeMessages(0);
		super.onDestroyView();
	}

	private void initTitleBar() {
		activity.ivTitleNeedLocate.setVisibility(View.GONE);
		activity.buttonTitleBarLeft.setVisibility(View.VISIBLE);
		activity.buttonTitleBarRight.setVisibility(View.GONE);
		activity.tvTitleBarTitle.setText(getString(R.string.say_thanks));
		activity.buttonTitleBarLeft.setOnClickListener(this);
		titleHandler.sendEmptyMessageDelayed(0, 1000);
	}

	private void initUi(View v) {
		lvMain = (ListView) v.findViewById(R.id.lvMain);
		listWidth = activity.prefLoader.getDisplayWidth() / 6;
	}

	private void initGlobal() {
		updateUiData();
		// Set only after updateUiData, because that call creates a new adapter and a handler set
		// earlier would be lost.
		thanksAdapter.setHandler(handler);
		fillList();
	}

	private void updateUiData() {
		thanksAdapter = new ThanksListAdapter(activity, thanksItems, listWidth);
		lvMain.setAdapter(thanksAdapter);
		thanksAdapter.notifyDataSetChanged();
	}

	/**
	 * The title bar's left button routes here through onClick.
	 */
	public void onBackPressed() {
		if (!isMustThank) {
			outThanks();
		} else {
			outMustThanks();
		}
	}

	/**
	 * Parse errors are logged, and the finally block still hands the list to the adapter, so rows
	 * parsed before a failure remain shown.
	 */
	private void fillList() {
		thanksItems.clear();

		try {
			if (!this.isMustThank) {
				parseThanks();
			} else {
				parseMustThanks();
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			thanksAdapter.setItems(thanksItems);
			thanksAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonTitleBarLeft:
			onBackPressed();
			break;
		}
	}

	/**
	 * If "data" is absent, dataArray is null, length() throws, and the outer catch leaves the list
	 * empty.
	 */
	private void parseThanks() {
		try {
			thanksObject = new JSONObject(getArguments().getString("volontersString"));
			JSONArray dataArray = thanksObject.optJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject profileObject = dataArray.optJSONObject(i);
				String userId = profileObject.optString("id");
				String userName = profileObject.optString("name");
				String birthDate = profileObject.optString("birth_date");
				String sexString = "";
				// Both a missing key and JSON null skip the sex part; true maps to the male string
				// and false to the female string.
				if (!profileObject.isNull("sex")) {
					boolean sex = profileObject.optBoolean("sex");
					if (sex) {
						sexString = activity.getString(R.string.male);
					} else {
						sexString = activity.getString(R.string.female);
					}
				}
				int thanksCount = profileObject.optInt("all_thanks");
				int peopleCount = profileObject.optInt("thanks_from");
				String photoString = profileObject.optString("photo");

				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(userName);

				if (!profileObject.isNull("sex")) {
					strBuilder.append(", ").append(sexString);
				}

				// An empty or malformed birth_date makes the parse throw, which drops only the age
				// part, so the label reads "name, sex" instead of "name, sex, 25 years old".
				try {
					Date date = activity.prefLoader.sdfHyphen.parse(birthDate);

					int age = activity.calculateAge(date);
					strBuilder.append(", ").append(age).append(" ").append(activity.getString(R.string.years_old));
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				}

				int color = activity.getResources().getColor(R.color.text_blue);

				Spannable fromText;
				// With no givers the text is a plain string; otherwise the two counts get blue
				// bold spans. thanksCount is found by its first occurrence and peopleCount by its
				// last, so with counts 3 and 3 the spans land on separate digits when the
				// formatted text holds two "3"s.
				if (peopleCount == 0) {
					fromText = new SpannableString(getString(R.string.no_thanks_from_people));
				} else {
					String textString = activity.getString(R.string.got_thanks_from_people, thanksCount, peopleCount);

					fromText = new SpannableString(textString);
					fromText.setSpan(new ForegroundColorSpan(color), textString.indexOf(Integer.toString(thanksCount)),
							textString.indexOf(Integer.toString(thanksCount))
									+ Integer.toString(thanksCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					fromText.setSpan(new ForegroundColorSpan(color),
							textString.lastIndexOf(Integer.toString(peopleCount)),
							textString.lastIndexOf(Integer.toString(peopleCount))
									+ Integer.toString(peopleCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					fromText.setSpan(new StyleSpan(Typeface.BOLD), textString.indexOf(Integer.toString(thanksCount)),
							textString.indexOf(Integer.toString(thanksCount))
									+ Integer.toString(thanksCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					fromText.setSpan(new StyleSpan(Typeface.BOLD),
							textString.lastIndexOf(Integer.toString(peopleCount)),
							textString.lastIndexOf(Integer.toString(peopleCount))
									+ Integer.toString(peopleCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Builds server_name + "/" + photo, the row's image address.
				String photo = new StringBuilder(activity.getString(R.string.server_name)).append("/")
						.append(photoString).toString();

				// Rows start unchecked.
				thanksItems.add(new ThanksItem(userId, strBuilder.toString(), fromText, photo, false));
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}

	}

	/**
	 * Each entry holds need_id (0 when absent) and a "whom" user object; a missing "whom" or
	 * "photo" object throws and, through the outer catch, stops the loop at that entry.
	 */
	private void parseMustThanks() {
		try {
			thanksObject = new JSONObject(getArguments().getString("volontersString"));
			JSONArray dataArray = thanksObject.optJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject profileObject = dataArray.optJSONObject(i);

				int needId = profileObject.optInt("need_id", 0);

				JSONObject userObject = profileObject.optJSONObject("whom");
				String userId = userObject.optString("id");
				String userName = userObject.optString("name");
				String birthDate = userObject.optString("birth_date");
				String sexString = "";
				if (!userObject.isNull("sex")) {
					boolean sex = userObject.optBoolean("sex");
					if (sex) {
						sexString = activity.getString(R.string.male);
					} else {
						sexString = activity.getString(R.string.female);
					}
				}
				int thanksCount = userObject.optInt("all_thanks");
				int peopleCount = userObject.optInt("thanks_from");
				// Here the photo is a nested object, and only its "path" is used.
				String photoString = userObject.optJSONObject("photo").optString("path");

				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(userName);

				if (!userObject.isNull("sex")) {
					strBuilder.append(", ").append(sexString);
				}

				try {
					Date date = activity.prefLoader.sdfHyphen.parse(birthDate);

					int age = activity.calculateAge(date);
					strBuilder.append(", ").append(age).append(" ").append(activity.getString(R.string.years_old));
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				}

				int color = activity.getResources().getColor(R.color.text_blue);

				Spannable fromText;
				if (peopleCount == 0) {
					fromText = new SpannableString(getString(R.string.no_thanks_from_people));
				} else {
					String textString = activity.getString(R.string.got_thanks_from_people, thanksCount, peopleCount);

					fromText = new SpannableString(textString);
					fromText.setSpan(new ForegroundColorSpan(color), textString.indexOf(Integer.toString(thanksCount)),
							textString.indexOf(Integer.toString(thanksCount))
									+ Integer.toString(thanksCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					fromText.setSpan(new ForegroundColorSpan(color),
							textString.lastIndexOf(Integer.toString(peopleCount)),
							textString.lastIndexOf(Integer.toString(peopleCount))
									+ Integer.toString(peopleCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					fromText.setSpan(new StyleSpan(Typeface.BOLD), textString.indexOf(Integer.toString(thanksCount)),
							textString.indexOf(Integer.toString(thanksCount))
									+ Integer.toString(thanksCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					fromText.setSpan(new StyleSpan(Typeface.BOLD),
							textString.lastIndexOf(Integer.toString(peopleCount)),
							textString.lastIndexOf(Integer.toString(peopleCount))
									+ Integer.toString(peopleCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Unlike parseThanks, no "/" is inserted between the server name and the path.
				String photo = new StringBuilder(activity.getString(R.string.server_name)).append(photoString)
						.toString();

				ThanksItem item = new ThanksItem(userId, strBuilder.toString(), fromText, photo, false);
				// The need id travels with the row so that outMustThanks can send one request per
				// need.
				item.setNeedId(needId);
				thanksItems.add(item);
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}

	/**
	 * Collects the integer ids of checked rows, e.g. checked ids "12" and "40" give [12, 40]; ids
	 * that are not numbers are logged and skipped.
	 */
	private void outThanks() {
		ArrayList<Integer> needs = new ArrayList<Integer>();
		for (ThanksItem item : thanksItems) {
			if (item.isChecked()) {
				try {
					needs.add(Integer.parseInt(item.getId()));
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				}
			}
		}

		int needId = 0;
		try {
			// A missing or non-numeric "needId" argument leaves needId at 0, and the finally block
			// still sends the request.
			needId = Integer.parseInt(getArguments().getString("needId"));
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			activity.baseRequests.thankNeeds(needs, needId, thanksListener);
		}
	}

	/**
	 * Issues one thankNeeds call per row with that row's need id, sending a one-id list for
	 * checked rows and an empty list for unchecked ones.
	 */
	private void outMustThanks() {
		for (ThanksItem item : thanksItems) {
			try {
				ArrayList<Integer> needs = new ArrayList<Integer>();
				if (item.isChecked()) {
					needs.add(Integer.parseInt(item.getId()));
				}
				activity.baseRequests.thankNeeds(needs, item.getNeedId(), thanksListener);
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}

		}

		// Pops at once without waiting for the responses.
		activity.getSupportFragmentManager().popBackStack(activity.getFragmentName().name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Flips the row at arg1 and refreshes the adapter; arg1 must be a valid position in
	 * thanksItems.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_THANKS:
				int position = msg.arg1;
				boolean isChecked = thanksItems.get(position).isChecked();
				thanksItems.get(position).setChecked(!isChecked);
				thanksAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * A reply whose error_code is not "OK" and whose error_text equals the permissions_error
	 * string logs the user out; a reply that is not JSON shows a connection toast.
	 */
	private RequestTask.OnRequestObtainedListener thanksListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			try {
				Log.e(TAG, new StringBuilder(String.valueOf(response)).toString());
				JSONObject needObject = new JSONObject(response);
				if (!needObject.optString("error_code").equalsIgnoreCase("OK")) {
					String errorText = new StringBuilder(needObject.optString("error_text")).toString();
					if (errorText.equalsIgnoreCase(activity.getString(R.string.permissions_error))) {
						activity.logout();
					}
				}
			} catch (Exception ex) {
				Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			} finally {
				// Only the normal mode chains a delete of the "needId" argument, whatever the
				// thank reply was.
				if (!isMustThank) {
					activity.baseRequests.deleteOneNeed(getArguments().getString("needId"), deleteListener);
				}
			}
		}
	};

	/**
	 * The reply is parsed only to show a toast when it is not JSON.
	 */
	private RequestTask.OnRequestObtainedListener deleteListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			try {
				Log.e(TAG, new StringBuilder(String.valueOf(response)).toString());
				JSONObject needObject = new JSONObject(response);
				needObject.optString("error_code").equalsIgnoreCase("OK");
			} catch (Exception ex) {
				Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			} finally {
				// The finally block makes the screen close after every delete reply.
				activity.getSupportFragmentManager().popBackStack(activity.getFragmentName().name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	};
}
