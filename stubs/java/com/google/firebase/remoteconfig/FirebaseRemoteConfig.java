// Stand-in for Firebase Remote Config, whose backend can't be reached here (and whose served SDK
// needs AndroidX). The "server" is a JSON file of string values named by the system property
// firebase.remoteconfig.file: getInstance() starts with that file's values as the ones active from
// an earlier run, fetch() reads the file again (failing when there is none) and activate() makes
// the fetched values active. Tasks come from the real play-services-tasks.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
    public static final String VALUES_FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private Map<String, String> activeValues = new HashMap<>();
    private Map<String, String> fetchedValues;

    private FirebaseRemoteConfig() {
        try {
            activeValues = readValues();
        } catch (Exception e) {
            // no values from an earlier run
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(activeValues.get(key));
    }

    /** The values are read again on every call; the cache age is not used by this stand-in. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            fetchedValues = readValues();
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Boolean> activate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        boolean changed = fetchedValues != null;
        if (changed) {
            activeValues = fetchedValues;
            fetchedValues = null;
        }
        source.setResult(changed);
        return source.getTask();
    }

    private static Map<String, String> readValues() throws IOException, JSONException {
        String path = System.getProperty(VALUES_FILE_PROPERTY);
        if (path == null) {
            throw new IOException("Remote Config is not reachable");
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        Map<String, String> values = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.getString(key));
        }
        return values;
    }
}
