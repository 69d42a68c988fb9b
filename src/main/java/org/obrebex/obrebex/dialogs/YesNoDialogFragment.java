/*
 * Shows a borderless yes/no dialog whose title and message come from the arguments. The cancel
 * icon reports refuseClick and the OK icon reports confirmClick, and both then close the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import org.obrebex.obrebex.R;

public class YesNoDialogFragment extends DialogFragment {

    Context context;
    OnClickListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // The window feature must be requested before the content view is attached, so it comes
        // first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(
            new ColorDrawable(Color.TRANSPARENT));

        super.onCreateView(inflater, container, savedInstanceState);
        View dialogView = inflater.inflate(R.layout.dialog_simple, null);

        TextView tvTitle = (TextView)dialogView.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView)dialogView.findViewById(R.id.tvMessage);

        // Read without a default, so a missing title shows as empty text and the check below hides
        // it.
        tvTitle.setText(getArguments().getString("title"));

        if (tvTitle.getText().length() == 0) {
            tvTitle.setVisibility(View.GONE);
        }

        // The message follows the same rule, so a dialog can show only a title or only a message.
        tvMessage.setText(getArguments().getString("message"));

        if (tvMessage.getText().length() == 0) {
            tvMessage.setVisibility(View.GONE);
        }

        ImageView ivCancel = (ImageView)dialogView.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is optional; without one, the button only closes the dialog.
                if (mListener != null) {
                    mListener.refuseClick();
                }

                // Dismissed after the callback, so the listener runs while the dialog is still
                // showing.
                dismiss();
            }
        });

        ImageView ivOk = (ImageView)dialogView.findViewById(R.id.ivOk);
        ivOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as cancel: notify the listener if one is set, then close.
                if (mListener != null) {
                    mListener.confirmClick();
                }

                dismiss();
            }
        });

        context = getActivity();
        
        return dialogView;
    }

    /**
     * Should be called before the dialog is shown, because the click handlers read mListener when
     * a button is tapped.
     */
    public void setListener(OnClickListener listener) {
        mListener = listener;
    }

    public interface OnClickListener {
        public void confirmClick();

        public void refuseClick();

    }
}
