// Stand-in for Fabric Answers' sign-up event (not served here).
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }

    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }
}
