/*
 * Stand-in for com.kosalgeek.android.json.JsonConverter, which no registry here serves: only the
 * member the app calls, handing the work on to Gson.
 */
package com.kosalgeek.android.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class JsonConverter<T> {

    /** The rows of a JSON array, each read as a cls. */
    public ArrayList<T> toArrayList(String json, Class<T> cls) {
        return new Gson().fromJson(json, TypeToken.getParameterized(ArrayList.class, cls).getType());
    }
}
