// Stand-in for Firebase Realtime Database's DatabaseError (not served here); the in-memory
// database never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {}

    public RuntimeException toException() { return new RuntimeException("cancelled"); }
}
