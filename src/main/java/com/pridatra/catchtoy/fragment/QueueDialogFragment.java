/*
 * Dialog that shows a player's place in a queue. newInstance stores the QueueOkInfo in the
 * arguments Bundle, and onCreateDialog reads it back to build the message.
 */
package com.pridatra.catchtoy.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pridatra.catchtoy.bean.QueueOkInfo;
import com.pridatra.dmzwwj.R;

public class QueueDialogFragment extends DialogFragment {

    public static QueueDialogFragment newInstance(QueueOkInfo info) {
        QueueDialogFragment fragment = new QueueDialogFragment();
        Bundle args = new Bundle();
        // Arguments are restored when the fragment is recreated, so the info is not kept in a
        // field.
        args.putSerializable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        QueueOkInfo info = (QueueOkInfo) getArguments().getSerializable("info");
        // queue_info is formatted with the room id first and the position second; the test expects
        // room "5" at position 1.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.queue_info, info.roomId, info.position))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
