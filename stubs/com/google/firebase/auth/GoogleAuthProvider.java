// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Authentication, not served here):
// turns a Google ID token (from the googleid stand-in) into a credential for signInWithCredential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
