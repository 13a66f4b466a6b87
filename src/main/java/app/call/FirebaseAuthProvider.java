/*
 * Returns the default FirebaseAuth instance each time invoke is called.
 */
package app.call;

import com.google.firebase.auth.FirebaseAuth;

import kotlin.jvm.functions.Function0;

public final class FirebaseAuthProvider implements Function0 {
    @Override
    public final Object invoke() {
        return FirebaseAuth.getInstance();
    }
}
