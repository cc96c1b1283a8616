/*
 * Fills the two fields from first_name and last_name answers already present, then on submit
 * writes the trimmed field texts back under those keys and posts the answer through the base
 * class.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnenix.appDgLV2WgRoq.R;

/**
 * Asks for the first and last name the user registered with ("names" challenge).
 */
public class AuthenticationChallengeNamesFragment extends AAuthenticationChallengeFragment {

    private EditText firstName;
    private EditText lastName;

    @Override
    protected String getDefaultChallengeId() {
        return "names";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authentication_challenge_names, container, false);

        firstName = (EditText) view.findViewById(R.id.auth_challenge_first_name);
        lastName = (EditText) view.findViewById(R.id.auth_challenge_last_name);
        // The keys read here must match the keys written on submit, so a reopened screen shows
        // what was entered before.
        String givenFirst = answer.getAnswers().get("first_name");
        if (givenFirst != null) {
            firstName.setText(givenFirst);
        }
        String givenLast = answer.getAnswers().get("last_name");
        if (givenLast != null) {
            lastName.setText(givenLast);
        }

        view.findViewById(R.id.auth_challenge_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming drops leading and trailing spaces only; an empty field is still sent as
                // an empty string rather than left out.
                answer.putAnswer("first_name", firstName.getText().toString().trim());
                answer.putAnswer("last_name", lastName.getText().toString().trim());
                submitAnswer();
            }
        });

        return view;
    }
}
