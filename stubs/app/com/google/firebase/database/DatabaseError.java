// Stand-in for firebase-database's DatabaseError (not served here): the in-process store never
// fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
