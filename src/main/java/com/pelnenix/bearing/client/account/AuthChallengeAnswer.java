/*
 * Holds one user's answers to a single authentication challenge as key/value pairs, together with
 * the challenge id and the names of its required fields, and can be written to an Android Parcel.
 * Answers are added one at a time with putAnswer, and getAnswers hands out the live map. Two
 * instances are equal when the id, the required-field names in order, and the answer maps all
 * match, and hashCode uses the same three values.
 */
package com.pelnenix.bearing.client.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 
 * Represents a user's answers to an authentication challenge.
 *
 */
public class AuthChallengeAnswer implements Parcelable {

    /**
     * Not final because the Parcel constructor replaces this empty map with the one read back from
     * the parcel.
     */
    private HashMap<String, String> answer = new HashMap<>();
    private final String requiredFields[];
    private final String challengeId;

    /**
     * Reads the string array, then the id, then the serialized map: the same order writeToParcel
     * writes them. Changing one order without the other would misread the parcel.
     */
    private AuthChallengeAnswer(Parcel in) {
        requiredFields = in.createStringArray();
        challengeId = in.readString();
        answer = (HashMap<String, String>) in.readSerializable();
    }
    
    /**
     * The answer map starts empty. The given array is stored as the same reference, not copied.
     */
    public AuthChallengeAnswer(String challengeId, String[] requiredFields) {
        this.requiredFields = requiredFields;
        this.challengeId = challengeId;
    }

    public String getChallengeId() {
        return challengeId;
    }

    /**
     * Putting an existing key again overwrites the earlier value.
     */
    public void putAnswer(String key, String value) {
        answer.put(key, value);
    }

    public HashMap<String, String> getAnswers() {
        return answer;
    }

    /**
     * Checks the id first, then the arrays element by element, then the maps. The first mismatch
     * leaves ret false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = true;
        if (this == obj) {
            ret = true;
        } else if (!(obj instanceof AuthChallengeAnswer)) {
            ret = false;
        } else {
            AuthChallengeAnswer other = (AuthChallengeAnswer)obj;
            if (!this.challengeId.equals(other.challengeId)) {
                ret = false;
            } else if (!Arrays.equals(this.requiredFields, other.requiredFields)) {
                ret = false;
            } else if (!this.answer.equals(other.answer)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Built from the same three values equals compares, so equal answers always give equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + challengeId.hashCode();
        result = prime * result + Arrays.hashCode(requiredFields);
        result = prime * result + answer.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("challengeId = ").append(challengeId);
        b.append(", requiredFields = ").append(requiredFields);
        b.append(", answer = ").append(answer);
        return b.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the reading order in the private Parcel constructor.
        dest.writeStringArray(requiredFields);
        dest.writeString(challengeId);
        dest.writeSerializable(answer);
    }

    /**
     * Android looks up this static field to rebuild instances. createFromParcel hands the parcel
     * to the private constructor.
     */
    public static final Parcelable.Creator<AuthChallengeAnswer> CREATOR = new Parcelable.Creator<AuthChallengeAnswer>() {

        @Override
        public AuthChallengeAnswer createFromParcel(Parcel in) {
            return new AuthChallengeAnswer(in);
        }

        @Override
        public AuthChallengeAnswer[] newArray(int size) {
            return new AuthChallengeAnswer[size];
        }

    };
}
