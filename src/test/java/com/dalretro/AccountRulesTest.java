/*
 * Tests the account rules: EmailValidator's checks, the error keys that the stub server's replies
 * produce in APIError, and how UserSession's logged-in and ready states depend on a stored
 * password and an active subscription. Server calls go through the real UserService and
 * RecordService against AppTest's server. Result records whichever callback fires, and await pumps
 * the main looper until one has.
 */
package com.dalretro;

import com.dalretro.database.UserSession;
import com.dalretro.model.APIError;
import com.dalretro.model.Records;
import com.dalretro.model.User;
import com.dalretro.model.deserializer.RecordsDeserializer;
import com.dalretro.model.deserializer.UserDeserializer;
import com.dalretro.service.api.ApiCallback;
import com.dalretro.service.api.RecordService;
import com.dalretro.service.api.UserService;
import com.dalretro.stub.Accounts;
import com.dalretro.ui.MainActivity;
import com.dalretro.util.EmailValidator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the account jobs rest on: the form checks, the server's error keys as the app reads
 * them, and the session's logged-in and ready states.
 */
public class AccountRulesTest extends AppTest {

    @Test
    public void emailAndPasswordChecks() {
        assertTrue(EmailValidator.isValidEmail("anna@example.com"));
        // With no domain after the @, the string fails Patterns.EMAIL_ADDRESS.
        assertFalse(EmailValidator.isValidEmail("anna@"));
        assertFalse(EmailValidator.isValidEmail(""));
        // isValid only delegates to isValidEmail, and the space makes the pattern fail.
        assertFalse(EmailValidator.isValid("anna example.com"));
        assertTrue(EmailValidator.isValidPassword("x"));
        assertFalse(EmailValidator.isValidPassword(""));
        assertTrue(EmailValidator.arePasswordsValid("pass", "pass"));
        // String.equals is case-sensitive, so "pass" and "Pass" do not match.
        assertFalse(EmailValidator.arePasswordsValid("pass", "Pass"));
        // Equal but empty passwords fail because isValidPassword is checked first.
        assertFalse(EmailValidator.arePasswordsValid("", ""));
    }

    /** Collects what one API call hands its callback. */
    static class Result<T> implements ApiCallback<T> {
        /**
         * Holds the last value any callback set. null means no answer yet, which is what await
         * waits on, so a null success value would look like no answer and await's assertion would
         * fail after the wait.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        public void onSuccess(T data) {
            value.set(data);
        }

        public void onError(APIError error) {
            value.set(error);
        }

        /**
         * The code is dropped and only the message is kept, so a String result marks a failure.
         */
        public void onFailure(String message, Integer code) {
            value.set(message);
        }

        /**
         * Returns the data, an APIError or a String, depending on which callback ran. Callers cast
         * to the type they expect, so a different outcome surfaces as a ClassCastException.
         */
        Object await() throws InterruptedException {
            waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    /** The signed-in User, or the APIError. */
    private Object signInCall(MainActivity activity, String email, String password) throws InterruptedException {
        // The service parses the reply with this Gson, so User objects are built by the app's
        // UserDeserializer.
        Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).create();
        Result<User> result = new Result<>();
        UserService.signIn(activity, result, gson, email, password);
        return result.await();
    }

    @Test
    public void serverErrorsReachTheAppAsTheirKeys() throws Exception {
        MainActivity activity = startMain();
        // The test expects the stub server to refuse this account as not activated, so the call
        // ends in an APIError rather than a User.
        APIError notActivated = (APIError) signInCall(activity, "bruno@example.com", "secret2");
        assertEquals(APIError.Key.CM_ERR_PRJ_USER_NOT_ACTIVATED.name(), notActivated.getErrorKey());
        Gson gson = new GsonBuilder().registerTypeAdapter(Records.class, new RecordsDeserializer()).create();
        Result<Records> result = new Result<>();
        // Anna has no subscription yet, so searching her recordings is expected to fail with the
        // premium key.
        RecordService.searchRecordings(activity, result, gson, "anna@example.com", "secret1", null);
        APIError error = (APIError) result.await();
        // getErrorKey returns a string, so it is compared with the enum constant's name().
        assertEquals(APIError.Key.CM_ERR_PRJ_PREMIUM_ACCOUNT_REQUIRED.name(), error.getErrorKey());
        assertEquals("An active subscription is required", error.getErrorMessage());
    }

    @Test
    public void sessionIsLoggedInWithCredentialsAndReadyWithASubscription() throws Exception {
        MainActivity activity = startMain();
        assertFalse(UserSession.isLoggedIn(activity));

        User user = (User) signInCall(activity, "anna@example.com", "secret1");
        // The user returned by sign-in carries no password, so saving it leaves the session logged
        // out, and not ready without a subscription.
        UserSession.saveUser(activity, user);
        assertFalse("no password stored", UserSession.isLoggedIn(activity));
        assertFalse(UserSession.isReady(activity));

        // The flag is set directly on the stub account, and a second sign-in fetches a User that
        // reflects it.
        Accounts.giveActiveSubscription(server, "anna@example.com");
        user = (User) signInCall(activity, "anna@example.com", "secret1");
        // The password is set by hand before saving. With both password and subscription stored,
        // the session is logged in and ready.
        user.setPassword("secret1");
        UserSession.saveUser(activity, user);
        assertTrue(UserSession.isLoggedIn(activity));
        assertTrue(UserSession.isReady(activity));
    }
}
