/*
 * Shows a scrolling picker of the counts 1 to 30, built in code, plus a cancel button. Tapping a
 * number reports it to an UpdateCountListener and closes the dialog, while cancel just closes it.
 */
package org.obrebex.obrebex.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.obrebex.obrebex.R;

public class UpdateCountDialogFragment extends DialogFragment {

    Context context;
    UpdateCountListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating against the container with attachToRoot false applies the container's layout
        // params without adding the view twice.
        View dialogView = inflater.inflate(R.layout.dialog_count, container, false);
        LinearLayout pickerLinearLayout = (LinearLayout) dialogView.findViewById(R.id.pickerLinearLayout);
        context = getActivity();

        // One handler serves the cancel button and every number. It tells them apart by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.cancelBut:
                        dismiss();
                        break;
                    default:
                        // Each number's view id is the count it shows, so tapping "7" calls
                        // updateCount(7). setListener must have been called first.
                        mListener.updateCount(v.getId());
                        dismiss();
                        break;
                }
            }
        };

        // Adds one text view per count in ascending order, from 1 up to and including 30.
        for (int i = 1; i <= 30; i++) {
            TextView countTextView = new TextView(context);
            countTextView.setText(i + "");
            countTextView.setTextSize(36);
            countTextView.setTextColor(Color.WHITE);
            countTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            countTextView.setBackgroundResource(R.drawable.picker_divider);
            // The id carries the count, so the click handler needs no lookup table.
            countTextView.setId(i);
            countTextView.setOnClickListener(onClickListener);
            pickerLinearLayout.addView(countTextView);
        }

        TextView cancelBut = (TextView) dialogView.findViewById(R.id.cancelBut);
        cancelBut.setOnClickListener(onClickListener);

        return dialogView;
    }

    public void setListener(UpdateCountListener listener) {
        this.mListener = listener;
    }

    public interface UpdateCountListener {
        public void updateCount(int count);
    }
}
