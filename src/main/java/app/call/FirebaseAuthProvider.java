package app.call;

import com.google.firebase.auth.FirebaseAuth;
import com.elvevex.myhomephone.ParentSignInActivity;

import kotlin.jvm.functions.Function0;

public final class FirebaseAuthProvider implements Function0 {
    @Override
    public final Object invoke() {
        int i = ParentSignInActivity.DEFAULT_FLAG;
        return FirebaseAuth.getInstance();
    }
}
