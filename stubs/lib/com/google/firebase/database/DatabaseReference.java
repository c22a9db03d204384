// Stand-in for Firebase Realtime Database's DatabaseReference (not served here: plain stand-in):
// a path in FirebaseDatabase's in-memory tree.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public DatabaseReference child(String pathString) { return new DatabaseReference(database, path + "/" + pathString); }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    public void setValue(Object value) { database.write(path, value); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { database.fire(path, listener); }

    /** For tests: what is stored here now (the object written, or a map of the children). */
    public Object getValue() { return database.read(path); }

    @Override
    public String toString() { return "/" + path; }
}
