// Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase Authentication, not served here):
// the failure of a FirebaseAuth stand-in task. The app only logs its message.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
