/*
 * Collects birth year, gender and postcode and posts them with util.postForm under the name
 * "demographics". On success control goes back to MainActivity through returnFromDemographics. On
 * failure an alert is shown and the fields keep what was typed, so the user can retry.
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

public class FragmentDemographics extends Fragment {
    private Util util;

    private EditText inputBirthYear;
    private EditText inputGender;
    private EditText inputPostcode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_demographics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        util = new Util(getContext());
        inputBirthYear = view.findViewById(R.id.input_birth_year);
        inputGender = view.findViewById(R.id.input_gender);
        inputPostcode = view.findViewById(R.id.input_postcode);
        Button btnSubmit = view.findViewById(R.id.btn_submit_demographics);
        btnSubmit.setOnClickListener(v -> {
            // LinkedHashMap keeps the fields in insertion order when the form is posted.
            Map<String, String> fields = new LinkedHashMap<>();
            // Values are sent exactly as typed, empty strings included.
            fields.put("birthYear", inputBirthYear.getText().toString());
            fields.put("gender", inputGender.getText().toString());
            fields.put("postcode", inputPostcode.getText().toString());
            if (util.postForm("demographics", fields)) {
                ((MainActivity) getActivity()).returnFromDemographics();
            } else {
                util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
            }
        });
    }
}
