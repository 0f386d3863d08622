/*
 * Holds one sharing contact with a type code, and converts lists of contacts to and from JSON
 * through Gson. copyToNew and isEqualToPerson cover the same six fields, so a fresh copy compares
 * equal to its source.
 */
package com.dorrirel.AsthmaMD.model;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDSharePerson implements Serializable {

    public static final int SHARE_TYPE_DOCTOR = 0;
    public static final int SHARE_TYPE_SCHOOL = 1;
    public static final int SHARE_TYPE_OTHER = 2;

    public String email = "";
    public String name = "";
    public String location = "";
    /**
     * Type codes are the three SHARE_TYPE constants, and a new person defaults to the other type.
     */
    public int type = SHARE_TYPE_OTHER;
    public String studyId = "";
    public boolean enabled = true;

    public MDSharePerson copyToNew() {
        MDSharePerson another = new MDSharePerson();
        another.email = email;
        another.name = name;
        another.location = location;
        another.type = type;
        another.studyId = studyId;
        another.enabled = enabled;

        return another;
    }

    /**
     * Fields are compared by value; a null argument throws NullPointerException.
     */
    public boolean isEqualToPerson(MDSharePerson person) {
        return (this.email.equals(person.email) &&
                this.name.equals(person.name) &&
                this.location.equals(person.location) &&
                this.type == person.type &&
                this.enabled == person.enabled &&
                this.studyId.equals(person.studyId));
    }

    @NonNull
    public static String contactsArrayToJSON(@NonNull List<MDSharePerson> persons) {
        return new Gson().toJson(persons);
    }

    @NonNull
    public static ArrayList<MDSharePerson> contactsJSONToShareContacts(@NonNull String contactsJSON) {
        // Any parse failure is logged to Crashlytics and swallowed. The caller then gets the
        // persons read before the bad element, possibly an empty list, and never an exception.
        ArrayList<MDSharePerson> persons = new ArrayList<>();
        try {
            JSONArray ar = new JSONArray(contactsJSON);
            Gson gson = new Gson();
            for (int i = 0; i < ar.length(); ++i) {
                JSONObject obj = ar.getJSONObject(i);
                MDSharePerson person = gson.fromJson(obj.toString(), MDSharePerson.class);
                persons.add(person);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        return persons;
    }
}
