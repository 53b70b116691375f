/*
 * A login form with no state of its own: the click hands the entered name and password to
 * MainActivity.checkLogin, which decides what happens next.
 */
package com.privivik.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class FragmentLogin extends Fragment {
    private EditText inputName;
    private EditText inputPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputName = view.findViewById(R.id.input_login_name);
        inputPassword = view.findViewById(R.id.input_login_password);
        Button btnLogin = view.findViewById(R.id.btn_login);
        // Both fields are read at click time, and the cast requires the host to be MainActivity.
        btnLogin.setOnClickListener(v -> ((MainActivity) getActivity()).checkLogin(inputName.getText().toString(), inputPassword.getText().toString()));
    }
}
