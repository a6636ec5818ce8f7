/*
 * Signs a user in from a screen that takes a login of the form user@host and a password. The
 * button calls doLogin, which checks the input and posts it with action "login" to the host part
 * of the login. On a response code of 200 it stores the login, hash, token and a SHA-1 session
 * value through the inherited settings. It then closes the shared database, resets the inherited
 * start flags and reruns mainAction before finishing. Every other outcome shows a short toast and
 * leaves the screen open.
 */
package pl.velrera.customdata;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import pl.velrera.customdata.helper.SHA1;

public class LoginActivity extends MainActivity {

    EditText loginInput;
    EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("AppDebug::stop", "Create LoginActivity");

        setContentView(R.layout.activity_login);
        loginInput = (EditText) findViewById(R.id.login);
        passwordInput = (EditText) findViewById(R.id.password);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    public void doLogin() {
        // The login is trimmed before the empty check, so a login of blanks alone counts as empty;
        // the password is sent untrimmed.
        final String login = loginInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        if (login.isEmpty() || password.isEmpty()) {
            showMessage(R.string.login_empty);
            return;
        }

        // split drops trailing empty parts, so "crew1@" gives one piece and fails here; "a@b@c"
        // gives the pieces a, b and c, and b is used as the host.
        final String[] pieces1 = login.split("@");
        if (pieces1.length < 2) {
            showMessage(R.string.login_no_host);
            return;
        }

        RequestParams postParams = new RequestParams();
        postParams.put("user", login);
        postParams.put("password", password);
        postParams.put("action", "login");

        // The client is created only after both checks pass, so input rejected above leaves it
        // unset.
        client = new AsyncHttpClient();

        String url = "https://" + url_modify(pieces1[1]) + "/customData/";
        Log.d("AppDebug:POST", "doLogin(): Sending query to " + url);

        client.post(url, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int pCode = 0;

                try {
                    pCode = response.getInt("code");
                    Log.d("AppDebug:POST:onSuccess", "[" + pCode + "] " + response.getString("msg"));

                    if (pCode == 200) {
                        String hash = response.getJSONObject("response").getString("hash");

                        settings.setString("login", login);
                        settings.setString("hash", hash);
                        settings.setString("token", response.getJSONObject("response").getString("token"));
                        settings.setString("session", SHA1.SHA1(pieces1[0] + hash + pieces1[1]));

                        // load the stored session again, as at start; the shared connection is closed first
                        Db.close();
                        instance_exists = false;
                        first_run = true;
                        mainAction();
                        finish();
                        // Returning here skips the failure toast; a code other than 200, or any
                        // exception while reading the response or hashing, falls through to it.
                        return;
                    }
                } catch (Exception e) {
                    Log.d("AppDebug:POST:onSuccess", "Parse error!");
                    e.printStackTrace();
                }

                showMessage(R.string.login_failed);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("AppDebug:POST:onFailure", "Login request failed: " + throwable);
                showMessage(R.string.login_failed);
            }
        });
    }

    private void showMessage(int text) {
        Toast.makeText(getApplicationContext(), getString(text), Toast.LENGTH_SHORT).show();
    }
}
