// Stand-in for Firebase Realtime Database (a Google cloud service, not served here: plain
// stand-in): one in-memory tree (path -> stored object) per running app. A value listener gets
// the value on the main looper when attached and after each write at, above or below its path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static Object app;
    private final Map<String, Object> values = new TreeMap<>();
    private final List<Object[]> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        Object current;
        try {
            current = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception | LinkageError e) {
            current = null;
        }
        if (instance == null || current != app) {
            instance = new FirebaseDatabase();
            app = current;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    private static boolean under(String path, String root) {
        return root.isEmpty() || path.equals(root) || path.startsWith(root + "/");
    }

    /** The object stored at path, else a map of the children below it (null if none). */
    @SuppressWarnings("unchecked")
    synchronized Object read(String path) {
        if (values.containsKey(path)) return values.get(path);
        Map<String, Object> tree = null;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!under(e.getKey(), path)) continue;
            if (tree == null) tree = new LinkedHashMap<>();
            String[] keys = e.getKey().substring(path.isEmpty() ? 0 : path.length() + 1).split("/");
            Map<String, Object> node = tree;
            for (int i = 0; i < keys.length - 1; i++) {
                node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
            }
            node.put(keys[keys.length - 1], e.getValue());
        }
        return tree;
    }

    synchronized void write(String path, Object value) {
        values.keySet().removeIf(key -> under(key, path) || under(path, key));
        if (value != null) values.put(path, value);
        for (Object[] l : listeners) {
            if (under((String) l[0], path) || under(path, (String) l[0])) fire((String) l[0], (ValueEventListener) l[1]);
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        fire(path, listener);
    }

    void fire(String path, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, path), read(path));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
