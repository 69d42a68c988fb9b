/*
 * Shows a borderless message dialog whose title and message come from the arguments, with a single
 * OK button that closes it.
 */
package org.obrebex.obrebex.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.obrebex.obrebex.R;

public class InfoDialogFragment extends DialogFragment {

    Context context;
    OnClickListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Must be requested before the returned view is attached, so it is done first in
        // onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background and shape show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        super.onCreateView(inflater, container, savedInstanceState);
        View dialogView = inflater.inflate(R.layout.dialog_simple, null);

        TextView tvTitle = (TextView)dialogView.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView)dialogView.findViewById(R.id.tvMessage);

        // A missing "title" argument falls back to "", and the empty check below then hides the
        // view. The arguments bundle itself must be set.
        tvTitle.setText(getArguments().getString("title", ""));

        if (tvTitle.getText().length() == 0) {
            tvTitle.setVisibility(View.GONE);
        }

        // Same rule as the title: an empty or missing "message" hides the text view.
        tvMessage.setText(getArguments().getString("message", ""));

        if (tvMessage.getText().length() == 0) {
            tvMessage.setVisibility(View.GONE);
        }

        // The shared dialog_simple layout also has a cancel button and a divider. Hiding them
        // leaves OK as the only action.
        ImageView ivCancel = (ImageView)dialogView.findViewById(R.id.ivCancel);
        ivCancel.setVisibility(View.GONE);
        FrameLayout flDivider = (FrameLayout)dialogView.findViewById(R.id.flDivider);
        flDivider.setVisibility(View.GONE);
        ImageView ivOk = (ImageView)dialogView.findViewById(R.id.ivOk);

        ivOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK only closes the dialog; no listener callback is made.
                dismiss();
            }
        });

        context = getActivity();

        return dialogView;
    }

    public void setListener(OnClickListener listener) {
        mListener = listener;
    }

    public interface OnClickListener {
        public void confirmClick(int item);

    }
}
