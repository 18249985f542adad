package com.google.android.gms.safetynet;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for the SafetyNet reCAPTCHA client (see SafetyNet): verification completes at once
 * with a token made for the site key, so the caller goes on to the server's own captcha.
 */
public class SafetyNetClient {
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        String token = Base64.encodeToString((siteKey + ":" + UUID.randomUUID()).getBytes(), Base64.NO_WRAP);
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(token));
    }
}
