// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication, not served here):
// a credential for FirebaseAuth.signInWithCredential; this one carries a Google ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
