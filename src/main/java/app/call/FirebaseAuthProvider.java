package app.call;

import com.google.firebase.auth.FirebaseAuth;
import com.elvevex.myhomephone.ParentSignInActivity;

import j4.a_2;

public final class FirebaseAuthProvider implements a_2 {
    @Override
    public final Object invoke() {
        int i = ParentSignInActivity.DEFAULT_FLAG;
        return FirebaseAuth.getInstance();
    }
}
