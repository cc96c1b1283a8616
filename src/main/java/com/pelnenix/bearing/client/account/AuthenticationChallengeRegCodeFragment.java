/*
 * Fills the field from a reg_code answer already present, then on submit stores the trimmed text
 * under that key and posts the answer through the base class.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnenix.appDgLV2WgRoq.R;

/**
 * Asks for the registration code of the event ("regcode" challenge).
 */
public class AuthenticationChallengeRegCodeFragment extends AAuthenticationChallengeFragment {

    private EditText regCode;

    @Override
    protected String getDefaultChallengeId() {
        return "regcode";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authentication_challenge_regcode, container, false);

        regCode = (EditText) view.findViewById(R.id.auth_challenge_reg_code);
        // Uses the same key the submit handler writes, so a reopened screen shows the code entered
        // before.
        String given = answer.getAnswers().get("reg_code");
        if (given != null) {
            regCode.setText(given);
        }

        view.findViewById(R.id.auth_challenge_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is still stored and posted as an empty string.
                answer.putAnswer("reg_code", regCode.getText().toString().trim());
                submitAnswer();
            }
        });

        return view;
    }
}
