package com.google.android.gms.safetynet;

/**
 * Stand-in for the SafetyNet API types (see SafetyNet): only the reCAPTCHA token response.
 */
public interface SafetyNetApi {
    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
