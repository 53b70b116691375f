/*
 * Posts a name and message with util.postForm under "shoutout" and reports the result in an alert.
 * The inputs are cleared only after a successful send.
 */
package com.privivik.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentShoutout extends Fragment {
    private Util util;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_shoutout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        util = new Util(getContext());

        EditText inputName = view.findViewById(R.id.input_name);
        EditText inputMessage = view.findViewById(R.id.input_message);
        Button btnSend = view.findViewById(R.id.btn_send);

        btnSend.setOnClickListener(v -> {
            // The map keeps insertion order, so name is posted before message.
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("name", inputName.getText().toString());
            fields.put("message", inputMessage.getText().toString());

            // On failure the text stays in the fields, so the user can resend without retyping.
            if (util.postForm("shoutout", fields)) {
                inputName.setText("");
                inputMessage.setText("");
                util.showAlert(getContext(), getString(R.string.shoutout_title), getString(R.string.shoutout_sent));
            } else {
                util.showAlert(getContext(), getString(R.string.shoutout_title), getString(R.string.shoutout_failed));
            }
        });
    }
}
