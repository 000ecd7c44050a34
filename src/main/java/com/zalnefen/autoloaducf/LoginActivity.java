/*
 * Shows the login form and, on each press of the login button, swaps the button for a progress bar
 * and passes the typed username, password and remember choice to Utils.login. Nothing in this
 * class calls showProgress(false), so the form stays locked until other code does.
 */
package com.zalnefen.autoloaducf;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.zalnefen.autoloaducf.utils.Utils;

/**
 * Opened by MainActivity for a result: Utils.login sets result REQUEST_LOGIN_OK and finishes it on success.
 */
public class LoginActivity extends AppCompatActivity {

    private Button btnLogin;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText txtUsername = (EditText) findViewById(R.id.txtUsername);
        final EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        final CheckBox chkRemember = (CheckBox) findViewById(R.id.chkRemember);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before the call so the button is already disabled and a second
                // press can't start another login while one is pending.
                showProgress(true);
                Utils.login(LoginActivity.this, txtUsername.getText().toString(),
                        txtPassword.getText().toString(), chkRemember.isChecked());
            }
        });
    }

    /**
     * Keeps the bar and the button opposite: true shows the bar and disables the button, false
     * removes the bar from layout (GONE) and enables it.
     */
    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!show);
    }
}
