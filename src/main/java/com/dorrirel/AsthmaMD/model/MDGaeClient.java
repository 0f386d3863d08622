/*
 * Static HTTP client for two JSON-over-POST services: a keychain server for signup, login, child
 * accounts, password reset and sharing, and a data server for user profile and record sync. Each
 * synchronous public call gets a POST connection from prepareHttpUrlConnection and builds a
 * request object, which usually carries the user's token and password. It sends the object through
 * doRequest, then parses the reply with getJSONObject or getJSONArray, and either writes results
 * into the passed MDUser or returns MDRecord lists. Failures at each stage surface as
 * APIException, and a non-200 reply carries the server's message field. The callback overload of
 * shareUserWithEmails runs the blocking call in an AsyncTask.
 */
package com.dorrirel.AsthmaMD.model;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.dorrirel.AsthmaMD.utils.Lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDGaeClient {

    /**
     * Each path is appended to KEYCHAIN_URL or DATASRV_URL by prepareUrl. SIGN_UP_PATH serves both
     * signup and child creation, and KEY_PATH serves both login and child login.
     */
    private final static String KEY_PATH = "/key";
    private final static String RECORDS_PATH = "/records";
    private final static String RECORD_PATH = "/record";
    private final static String USER_PATH = "/user";
    private final static String SIGN_UP_PATH = "/signup";
    private final static String RESET_PASSWORD_PATH = "/reset_password";
    private final static String PUT_SHARE_EMAILS_PATH = "/share";
    private final static String SHARE_USER_PATH = "/d/temp_share";

    /**
     * These JSON field names are shared by the request builders and the response readers: key and
     * token are read back from keychain replies, and CHILDREN_PARAM from the login reply.
     */
    private final static String TOKEN_PARAM = "token";
    private final static String PASSWORD_PARAM = "password";
    private final static String EMAIL_PARAM = "email";
    private final static String UID_PARAM = "uid";
    private final static String CHILD_PARAM = "child";
    private final static String CHILDREN_PARAM = "childrent";
    private final static String TIMESTAMP_PARAM = "timestamp";
    private final static String RECORDS_PARAM = "records";
    private final static String USER_PARAM = "user";
    private final static String KEY_PARAM = "key";
    private final static String DOCTORS_PARAM = "doctors";
    private final static String NAME_PARAM = "name";

    /**
     * The base URLs come from JVM system properties, with fallbacks. Being static final, they are
     * read once when the class loads, so setting a property afterwards has no effect.
     */
    private final static String KEYCHAIN_URL = System.getProperty("asthmamd.keychain.url", "https://keychain.example");
    private final static String DATASRV_URL = System.getProperty("asthmamd.datasrv.url", "https://datasrv.example");

    /**
     * Sends the email (under the name field) and the password. The key and token are both read
     * before the user is touched, so a reply missing either one throws and leaves the user
     * unchanged.
     */
    public static void signupWithUser(@NonNull MDUser user) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(KEYCHAIN_URL, SIGN_UP_PATH);
        JSONObject requestJSON = prepareSignUpRequestJSON(user);
        try {
            JSONObject signUpResponseJSON = getJSONObject(doRequest(connection, requestJSON)); /* Execute request */

            String key = tryReadKey(signUpResponseJSON);
            String token = tryReadToken(signUpResponseJSON);

            user.key = key;
            user.token = token;
        }
        catch (APIException exception) {
            throw exception;
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Uses the same request body as signup, but posts to KEY_PATH. It also reads the child uid
     * array, so a reply without that array fails the whole login with "Can not read JSON array"
     * even when key and token are present.
     */
    public static void loginWithUser(@NonNull MDUser user) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(KEYCHAIN_URL, KEY_PATH);
        JSONObject requestJSON = prepareLoginRequestJSON(user);
        try {
            JSONObject loginResponseJSON = getJSONObject(doRequest(connection, requestJSON)); /* Execute request */

            String key = tryReadKey(loginResponseJSON);
            String token = tryReadToken(loginResponseJSON);
            ArrayList<Integer> children = tryReadUserChildren(loginResponseJSON);

            user.token = token;
            user.key = key;
            user.childUids = children;
        }
        catch (APIException exception) {
            throw exception;
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Authenticates with the parent's token and password and sends child.childUid as uid. The
     * child receives a new key and token and copies the parent's email and password, so later
     * requests made for the child send the parent's password.
     */
    public static void createChild(@NonNull MDUser child, @NonNull MDUser parent) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(KEYCHAIN_URL, SIGN_UP_PATH);
        JSONObject requestJSON = prepareCreateUserRequestJSON(parent, child);
        try {
            JSONObject createChildResponseJSON = getJSONObject(doRequest(connection, requestJSON)); /* Execute request */

            String key = tryReadKey(createChildResponseJSON);
            String token = tryReadToken(createChildResponseJSON);

            child.token = token;
            child.key = key;
            child.email = parent.email;
            child.password = parent.password;
        }
        catch (APIException exception) {
            throw exception;
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Same as createChild, but posts to KEY_PATH and sends the child uid under the child field
     * instead of uid.
     */
    public static void loginChild(@NonNull MDUser child, @NonNull MDUser parent) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(KEYCHAIN_URL, KEY_PATH);
        JSONObject requestJSON = prepareLoginChildRequestJSON(parent, child);
        try {
            JSONObject loginChildResponseJSON = getJSONObject(doRequest(connection, requestJSON)); /* Execute request */

            String key = tryReadKey(loginChildResponseJSON);
            String token = tryReadToken(loginChildResponseJSON);

            child.token = token;
            child.key = key;
            child.password = parent.password;
            child.email = parent.email;
        }
        catch (APIException exception) {
            throw exception;
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Posts the user as serialized by MDUser.userToJSON and feeds the returned object back into
     * the same instance through MDUser.userFromJSON. Any parsing exception is logged to
     * Crashlytics and replaced with a generic APIException.
     */
    public static void updateUser(@NonNull MDUser user) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(DATASRV_URL, USER_PATH);
        JSONObject requestJSON = prepareUpdateUserRequestJSON(user);
        try {
            JSONObject updateUserResponseJSON = getJSONObject(doRequest(connection, requestJSON));

            try {
                MDUser.userFromJSON(user, updateUserResponseJSON);
            }
            catch (Exception e) {
                Crashlytics.logException(e);
                throw new APIException("Exception during parsing user");
            }
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * The incrementalTimestamp goes out as the timestamp field. The reply must be a JSON array,
     * and a JSONException while turning its elements into records becomes an APIException carrying
     * the same message.
     */
    @NonNull
    public static List<MDRecord> recordsForUser(@NonNull MDUser user, int incrementalTimestamp) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(DATASRV_URL, RECORDS_PATH);
        JSONObject requestJSON = prepareRecordsForUserRequestJSON(user, incrementalTimestamp);
        try {
            JSONArray recordsJSON = getJSONArray(doRequest(connection, requestJSON));
            return parseRecordsFromJSON(recordsJSON);
        }
        catch (JSONException e) {
            throw new APIException(e.getMessage());
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Sends the records and returns whatever records the server replies with, parsed the same way
     * as in recordsForUser.
     */
    @NonNull
    public static List<MDRecord> pushRecordsForUser(@NonNull List<MDRecord> records, @NonNull MDUser user, int incrementalTimestamp) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(DATASRV_URL, RECORD_PATH);
        JSONObject requestJSON = prepareRecordsForPushRequestJSON(records, user, incrementalTimestamp);
        try {
            JSONArray recordsJSON = getJSONArray(doRequest(connection, requestJSON));
            return parseRecordsFromJSON(recordsJSON);
        }
        catch (JSONException e) {
            throw new APIException(e.getMessage());
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Only the email is sent, with no token. The reply body is discarded, so success just means
     * doRequest saw status 200.
     */
    public static void resetPassword(@NonNull String email) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(KEYCHAIN_URL, RESET_PASSWORD_PATH);
        JSONObject requestJSON = prepareResetPasswordRequestJSON(email);
        try {
            doRequest(connection, requestJSON); // 200 - OK
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Every exception from the request, including a server error message, is collapsed into an
     * APIException without a message.
     */
    public static void putShareEmails(@NonNull MDUser user) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(KEYCHAIN_URL, PUT_SHARE_EMAILS_PATH);
        JSONObject requestJSON = preparePutShareEmailRequestJSON(user);
        try {
            doRequest(connection, requestJSON); // 200 - OK
        }
        catch (Exception e) {
            throw new APIException();
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * Failure here also reaches the caller as an APIException without a message, whatever the
     * server said.
     */
    public static void shareUserWithEmails(@NonNull MDUser user, @NonNull ArrayList<String> emails) throws APIException {
        HttpURLConnection connection = prepareHttpUrlConnection(KEYCHAIN_URL, SHARE_USER_PATH);
        JSONObject requestJSON = prepareShareUserWithEmailRequestJSON(user, emails);
        try {
            doRequest(connection, requestJSON); // 200 - OK
        }
        catch (Exception e) {
            throw new APIException();
        }
        finally {
            connection.disconnect(); /* Disconnect anyway */
        }
    }

    /**
     * hasError is true when the share request failed, and the same emails and user are passed
     * back.
     */
    public interface IShareCallbackListener {
        void shareToUsers(@NonNull ArrayList<String> emails, @NonNull MDUser user, boolean hasError);
    }

    /**
     * Returns at once. The listener is called from onPostExecute once the background request
     * finishes.
     */
    public static void shareUserWithEmails(@NonNull MDUser user, @NonNull ArrayList<String> emails, @NonNull IShareCallbackListener callbackListener) {
        new SendPOSTRequestAsyncTask(user, emails, callbackListener).execute();
    }

    /**
     * doInBackground runs the synchronous shareUserWithEmails off the calling thread, and
     * onPostExecute, which AsyncTask runs on the main thread, delivers the outcome.
     */
    private static class SendPOSTRequestAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private MDUser user;
        private ArrayList<String> emails;
        private IShareCallbackListener callback;

        public SendPOSTRequestAsyncTask(@NonNull MDUser user , @NonNull ArrayList<String> emails, @NonNull IShareCallbackListener callbackListener) {
            this.user = user;
            this.emails = emails;
            this.callback = callbackListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Failures from connection setup, request building and the request itself all reach
            // here as APIException, which turns the result false.
            boolean result = true;
            try {
                shareUserWithEmails(user, emails); // 200 - OK
            } catch (APIException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The success flag is inverted, so a true result becomes hasError false.
            callback.shareToUsers(emails, user, !result);
        }
    }

    /**
     * The body carries the token, the password, the emails under doctors and the user's first name
     * under name. Each array element is the string Gson.toJson returns for that email.
     */
    @NonNull
    private static JSONObject prepareShareUserWithEmailRequestJSON(@NonNull MDUser user, @NonNull ArrayList<String> emails) throws APIException {
        try {
            JSONArray emailsJson = new JSONArray();
            final Gson gson = new Gson();
            for (String email : emails) {
                emailsJson.put(gson.toJson(email));
            }

            JSONObject requestJSON = new JSONObject();
            requestJSON.put(TOKEN_PARAM, user.token);
            requestJSON.put(PASSWORD_PARAM, user.password);
            requestJSON.put(DOCTORS_PARAM, emailsJson);
            requestJSON.put(NAME_PARAM, user.getFirstName());
            return requestJSON;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Error when create request JSON");
        }
    }

    /**
     * The user's contacts are parsed by MDSharePerson.contactsJSONToShareContacts, and only
     * enabled people are kept. For example, three contacts with one disabled give a doctors array
     * of two emails, and no contacts give an empty array.
     */
    @NonNull
    private static JSONObject preparePutShareEmailRequestJSON(@NonNull MDUser user) throws APIException {
        try {
            JSONArray doctorsJSON = new JSONArray();

            for (MDSharePerson person : MDSharePerson.contactsJSONToShareContacts(user.getContacts())) {
                if (person.enabled)
                    doctorsJSON.put(person.email);
            }

            JSONObject requestJSON = new JSONObject();
            requestJSON.put(TOKEN_PARAM, user.token);
            requestJSON.put(PASSWORD_PARAM, user.password);
            requestJSON.put(DOCTORS_PARAM, doctorsJSON);
            return requestJSON;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Error when create request JSON");
        }
    }

    /**
     * The body is a single email field.
     */
    @NonNull
    private static JSONObject prepareResetPasswordRequestJSON(@NonNull String email) throws APIException {
        try {
            JSONObject requestJSON = new JSONObject();
            requestJSON.put(EMAIL_PARAM, email);
            return requestJSON;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Error when create request JSON");
        }
    }

    /**
     * Server order is kept, and an empty array yields an empty list. Each element is read with
     * getString and handed to MDRecord.recordFromJSON.
     */
    @NonNull
    private static List<MDRecord> parseRecordsFromJSON(@NonNull JSONArray recordsJSON) throws JSONException {
        ArrayList<MDRecord> serverRecords = new ArrayList<>();
        for(int i = 0; i < recordsJSON.length(); i++) {
            serverRecords.add(MDRecord.recordFromJSON(recordsJSON.getString(i)));
        }
        return serverRecords;
    }

    /**
     * A body that is not a JSON object, such as a bare array, is logged to Crashlytics and
     * reported as an APIException.
     */
    @NonNull
    private static JSONObject getJSONObject(@NonNull String jsonString) throws APIException {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Error when parse jsonString to JSONObject");
        }
    }

    /**
     * This is the array counterpart of getJSONObject, used by the two record endpoints.
     */
    @NonNull
    private static JSONArray getJSONArray(@NonNull String jsonString) throws APIException {
        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Error when parse jsonString to JSONArray");
        }
    }

    /**
     * The connection is only configured here, and no network traffic happens until doRequest calls
     * getOutputStream. Chunked mode with length 0 uses the default chunk size, so no
     * Content-Length is needed before writing. Any failure, such as a malformed base URL, is
     * reported with the localized "Internet connection error" message.
     */
    @NonNull
    private static HttpURLConnection prepareHttpUrlConnection(@NonNull String serverAddress, @NonNull String URL_PATH) throws APIException {
        try {
            URL url = prepareUrl(serverAddress, URL_PATH);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            return connection;
        }
        catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException(Lang.localizedStringForKey("Internet connection error"));
        }
    }

    /**
     * Each record is turned into a JSON string by MDRecord.JSONStringFromRecord and reparsed into
     * a JSONObject, so it nests as an object instead of an escaped string.
     */
    @NonNull
    private static JSONObject prepareRecordsForPushRequestJSON(@NonNull List<MDRecord> records, @NonNull MDUser user, int incrementalTimestamp) throws APIException {
        JSONObject requestJSON = new JSONObject();
        try {
            JSONArray recordsArrayJson = new JSONArray();
            for (MDRecord record : records) {
                recordsArrayJson.put(new JSONObject(MDRecord.JSONStringFromRecord(record)));
            }
            requestJSON.put(TOKEN_PARAM, user.token);
            requestJSON.put(PASSWORD_PARAM, user.password);
            requestJSON.put(TIMESTAMP_PARAM, incrementalTimestamp);
            requestJSON.put(RECORDS_PARAM, recordsArrayJson);
            return requestJSON;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new APIException("Incorrect push records json");
        }
    }

    /**
     * The user travels as a nested object under the user field, next to the token and password.
     */
    @NonNull
    private static JSONObject prepareUpdateUserRequestJSON(@NonNull MDUser user) throws APIException {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put(TOKEN_PARAM, user.token);
            requestJSON.put(PASSWORD_PARAM, user.password);
            requestJSON.put(USER_PARAM, MDUser.userToJSON(user));
            return requestJSON;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new APIException("Incorrect login request json");
        }
    }

    @NonNull
    private static URL prepareUrl(@NonNull String url, @NonNull String urlPath) throws MalformedURLException {
        return new URL(url + urlPath);
    }

    /**
     * Login and signup send identical bodies: the email under name, plus the password.
     */
    @NonNull
    private static JSONObject prepareLoginRequestJSON(@NonNull MDUser user) throws APIException {
        return prepareSignUpRequestJSON(user);
    }

    @NonNull
    private static JSONObject prepareSignUpRequestJSON(@NonNull MDUser user) throws APIException {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put(NAME_PARAM, user.email);
            requestJSON.put(PASSWORD_PARAM, user.password);
            return requestJSON;
        }
        catch (JSONException e) {
            e.printStackTrace();
            throw new APIException(Lang.localizedStringForKey("Incorrect signup request json"));
        }
    }

    /**
     * The parent's credentials authenticate the call, and the child is identified by its childUid
     * under the child field.
     */
    @NonNull
    private static JSONObject prepareLoginChildRequestJSON(@NonNull MDUser parent, @NonNull MDUser child) throws APIException {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put(TOKEN_PARAM, parent.token);
            requestJSON.put(PASSWORD_PARAM, parent.password);
            requestJSON.put(CHILD_PARAM, child.childUid);
            return requestJSON;
        }
        catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Incorrect login request json");
        }
    }

    /**
     * Same as the login-child body, except the child uid is sent under uid.
     */
    @NonNull
    private static JSONObject prepareCreateUserRequestJSON(@NonNull MDUser parent, @NonNull MDUser child) throws APIException {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put(TOKEN_PARAM, parent.token);
            requestJSON.put(PASSWORD_PARAM, parent.password);
            requestJSON.put(UID_PARAM, child.childUid);
            return requestJSON;
        }
        catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Incorrect login request json");
        }
    }

    /**
     * The body is the credentials plus the timestamp, which selects which records the server
     * returns.
     */
    @NonNull
    private static JSONObject prepareRecordsForUserRequestJSON(@NonNull MDUser user, int incrementalTimestamp) throws APIException {
        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put(TOKEN_PARAM, user.token);
            requestJSON.put(PASSWORD_PARAM, user.password);
            requestJSON.put(TIMESTAMP_PARAM, incrementalTimestamp);
            return requestJSON;
        }
        catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            throw new APIException("Incorrect records request json");
        }
    }

    /**
     * Writing the body opens the connection, and getResponseCode waits for the reply. Any status
     * other than 200, including 201 or 204, is treated as an error: the error stream is read and
     * its message extracted. An IOException becomes an APIException with the same message. The
     * connection is disconnected here, and the callers disconnect it again in their own finally
     * blocks.
     */
    @NonNull
    private static String doRequest(@NonNull HttpURLConnection connection, @NonNull JSONObject requestJSON) throws APIException {
        try {
            writeStringToOutputStream(connection.getOutputStream(), requestJSON.toString());

            if (connection.getResponseCode() != 200) {
                String errStr = errorFromResponse(readStringFromInputStream(connection.getErrorStream()));
                throw new APIException(errStr);
            }

            return readStringFromInputStream(connection.getInputStream());
        }
        catch (IOException e) {
            throw new APIException(e.getMessage());
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * A missing key reports the same "Unexpected token in response" message as a missing token.
     */
    @NonNull
    private static String tryReadKey(@NonNull JSONObject responseJSON) throws APIException {
        return readStringParam(KEY_PARAM, responseJSON, "Unexpected token in response");
    }

    @NonNull
    private static String tryReadToken(@NonNull JSONObject responseJSON) throws APIException {
        return readStringParam(TOKEN_PARAM, responseJSON, "Unexpected token in response");
    }

    /**
     * A missing array gives "Can not read JSON array", and a non-integer element gives an
     * APIException without a message. For example, [3, 7] becomes a list holding 3 and 7.
     */
    @NonNull
    private static ArrayList<Integer> tryReadUserChildren(@NonNull JSONObject responseJSON) throws APIException {
        ArrayList<Integer> children = new ArrayList<>();
        try {
            JSONArray childrenJSON = readArrayParamFromJSON(CHILDREN_PARAM, responseJSON, "Can not read JSON array");

            for (int i = 0; i < childrenJSON.length(); i++) {
                children.add(childrenJSON.getInt(i));
            }

            return children;
        }
        catch (JSONException e) {
            throw new APIException();
        }
    }

    /**
     * A missing field becomes an APIException with exceptionMessage, or without any message when
     * exceptionMessage is null.
     */
    @NonNull
    private static String readStringParam(@NonNull String paramName, @NonNull JSONObject responseJSON, @Nullable String exceptionMessage) throws APIException {
        try {
            return responseJSON.getString(paramName);
        }
        catch (JSONException e) {
            if (exceptionMessage != null)
                throw new APIException(exceptionMessage);
            else
                throw new APIException();
        }
    }

    /**
     * Mirrors readStringParam, but for array fields.
     */
    @NonNull
    private static JSONArray readArrayParamFromJSON(@NonNull String paramName, @NonNull JSONObject responseJSON, @Nullable String exceptionMessage) throws APIException {
        try {
            return responseJSON.getJSONArray(paramName);
        }
        catch (JSONException e) {
            if (exceptionMessage != null)
                throw new APIException(exceptionMessage);
            else
                throw new APIException();
        }
    }

    /**
     * The raw body is logged to Logcat and Crashlytics first. The message field is returned, so
     * {"message":"Wrong password"} yields "Wrong password". A body that is not JSON or has no
     * message field yields "Bad request".
     */
    @NonNull
    private static String errorFromResponse(@NonNull String response) {
        String string;
        try {
            Log.e("Gae error:", response);
            Crashlytics.log(999, "Gae error:", response);
            string = new JSONObject(response).getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            string = "Bad request";
        }
        return string;
    }

    /**
     * The writer uses the platform default charset. The flush is needed because OutputStreamWriter
     * buffers characters, and the stream is left open here.
     */
    private static void writeStringToOutputStream(@NonNull OutputStream stream, @NonNull String string) throws IOException {
        OutputStreamWriter wr = new OutputStreamWriter(stream);
        wr.write(string);
        wr.flush();
    }

    /**
     * Reads line by line and appends "\n" after each line, so a non-empty body always ends with a
     * newline and CRLF endings become LF; an empty body gives "". Any read failure is rethrown as
     * an IOException, which doRequest turns into an APIException, while a failure on close is only
     * printed.
     */
    private static String readStringFromInputStream(@NonNull InputStream stream) throws IOException {
        String result = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result = sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
