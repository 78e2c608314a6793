/*
 * Launch screen with sign-in, sign-up and forgot-password buttons that open WebViewActivity on
 * URLs built from App's current URL. On creation it shows a progress dialog and checks
 * connectivity on a worker thread. It then builds the layout on the UI thread, or offers a retry
 * dialog. Each click runs on a new worker thread: it tests the current URL and, if the URL is
 * filtered, asks App for a new one, awaiting each step through an AsyncTask with get(). Back on
 * the UI thread it shows a pending server message, runs the button's action, or shows one of two
 * error dialogs.
 */
package com.pelleza.peyvand.app1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button signupBtn;
    private Button forgetPassBtn;
    private Button signinBtn;

    /**
     * Holds the last raw response from action().
     */
    private Object resultString;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Shown before the connectivity check. Each path out of tryConnect dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("لطفا کمی منتظر بمانید...");
        progressDialog.show();

        // The network check runs off the main thread, and UI changes are posted back with
        // runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                tryConnect();
            }
        });
        t.start();
    }

    /**
     * Called from the worker thread at creation, and again from the retry button on the UI thread.
     */
    private void tryConnect() {
        if (isNetworkConnected()) {
            init();

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noConnectionMessage();
                    progressDialog.dismiss();
                }
            });
        }
    }


    private void noConnectionMessage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.alert_label_editor, null);
        builder.setView(dialogView);

        TextView textView = dialogView.findViewById(R.id.label_field);
        final Button tryAgainBtn = dialogView.findViewById(R.id.try_again);

        textView.setText("خطا در اتصال به اینترنت");

        final AlertDialog alertDialog = builder.create();
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry runs on the UI thread after the progress dialog was already dismissed,
                // so no spinner shows on this attempt.
                alertDialog.dismiss();
                tryConnect();
            }
        });

        Button exitBtn = dialogView.findViewById(R.id.exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                MainActivity.this.finish();
            }
        });
        alertDialog.show();
    }


    private void init() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout and buttons are created only after connectivity is confirmed, so the
                // button fields stay null on the no-connection path.
                setContentView(R.layout.activity_main);

                initCurrentURL(); // signin, forget, signup button need this

                initSigninBtn();
                initSignupBtn();
                initForgetPassBtn();

                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(final View view) {

        // All three buttons share this handler. doAction tells them apart later by reference.
        progressDialog.show();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // validUrlExist blocks this worker thread on network calls. A pending message is
                // shown first, and the dialog's OK button then runs the button's action.
                if (validUrlExist()) {
                    if (isThereMessage()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(view);
                                progressDialog.dismiss();
                            }
                        });
                    } else if (! mustDisableApp()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doAction(view);
                                progressDialog.dismiss();
                            }
                        });
                    }
                } else if (isCurrentFetchedUrlFilter()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAllUrlsFilterDialog();
                            progressDialog.dismiss();

                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSafeServerFilterDialog();
                            progressDialog.dismiss();

                        }
                    });
                }
            }
        });

        t.start();

    }

    private boolean mustDisableApp() {
        return App.instance().mustDisableApp();
    }

    private void showMessage(View view) {
        // Shown as non-cancelable with the clicked view, so OK runs that button's action unless
        // the app must be disabled. The message is cleared at once unless it disables the app, so
        // a disabling message shows again on every click.
        showErrorDialog(App.instance().getNiceMessage(), false, view);
        if (! mustDisableApp())
            setMessageNull();
    }

    private void setMessageNull() {
        App.instance().setMessageNull();
    }

    private boolean isThereMessage() {
        return App.instance().getMessage() != null;
    }


    private void doAction(View view) {
        // Compares the clicked view by reference. Any other view does nothing.
        if (view == signinBtn) {
            signinBtnAction();
        } else if (view == signupBtn) {
            signupBtnAction();
        } else if (view == forgetPassBtn) {
            forgetPassBtnAction();
        }
    }

    /**
     * Each new URL is tested again, and recursion stops once getNewUrl returns false. For example,
     * a filtered URL, then a new URL that is also filtered, then no reply, runs test, fetch, test,
     * fetch, and ends with false.
     */
    private boolean validUrlExist() {
        boolean result = false;

        if (! isFilter(getCurrentUrl())) {
            result = true;
        } else if (getNewUrl()) {
            result = validUrlExist();
        }

        return result;
    }

    /**
     * Called from the click worker thread, so blocking on get() does not stall the UI. An
     * interruption or a task failure returns false.
     */
    private boolean getNewUrl() {
        boolean result = false;
        try {
            result = new GetNewUrlAsyncTask().execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Defaults to filtered when waiting is interrupted or the task fails. IsFilterAsyncTask
     * instead maps a JSONException to not filtered.
     */
    private boolean isFilter(String currentUrl) {

        boolean result = true;
        try {
            result = new IsFilterAsyncTask().execute(currentUrl).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void forgetPassBtnAction() {
        Intent i = new Intent(this, WebViewActivity.class);
        // The path is joined to the decrypted base by plain concatenation, so "x/" plus
        // "forget_password.php" gives "x/forget_password.php".
        i.putExtra("url", getCurrentUrlForForgetPass());
        startActivity(i);
    }

    private void signupBtnAction() {
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        i.putExtra("url", getCurrentUrlForSignUp());
        startActivity(i);
    }

    private void signinBtnAction() {
        Intent i = new Intent(MainActivity.this, WebViewActivity.class);
        i.putExtra("url", getCurrentUrl());
        startActivity(i);
    }

    private void initCurrentURL() {
        // Reloads the stored URL into App. getCurrentUrl reads it, so this must run before any
        // button is clicked.
        App.instance().setCurrentURL();
    }

    private void initForgetPassBtn() {
        forgetPassBtn = findViewById(R.id.forgetBtn);
        forgetPassBtn.setOnClickListener(this);
    }

    private void initSignupBtn() {
        signupBtn = findViewById(R.id.registerBtn);
        signupBtn.setOnClickListener(this);
    }

    private void initSigninBtn() {
        signinBtn = findViewById(R.id.findBtn);
        signinBtn.setOnClickListener(this);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected. It is not checked for actual reachability.
        return cm.getActiveNetworkInfo() != null;
    }


    /**
     * Wraps App.setNewUrl and turns a JSONException into false, meaning no new URL.
     */
    private class GetNewUrlAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... unused) {
            Boolean b;
            try {
                b = App.instance().setNewUrl();
            } catch (JSONException e) {
                e.printStackTrace();
                b = false;
            }

            return b;
        }
    }

    private class IsFilterAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            // Expects exactly one URL, in urls[0].
            String url = urls[0];
            Boolean b;
            try {
                b = App.instance().isFilter(url);
            } catch (JSONException e) {
                e.printStackTrace();
                b = false;
            }

            return b;
        }
    }


    /**
     * Sends a SOAP login carrying user and password to a fixed endpoint, then logs the response or
     * the error message. It blocks on the network, so Android forbids running it on the main
     * thread.
     */
    public void action(String user, String pass) {
        final String SOAP_ACTION = "urn:login#loginServer";
        final String METHOD_NAME = "login";
        final String NAMESPACE = "urn:login";
        String URL = "https://login.example/Login.php?wsdl";
        try {

            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("user", user);
            Request.addProperty("password", pass);
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(URL);


            transport.call(SOAP_ACTION, soapEnvelope);


            resultString = soapEnvelope.getResponse();
            Log.i(tag(), "Result Celsius: " + resultString);

        } catch (Exception ex) {
            Log.e(tag(), "Error: " + ex.getMessage());
        }
    }

    private String tag() {
        return App.instance().tag();
    }


    /**
     * Decrypts App's stored URL and trims characters at or below space at both ends, which
     * includes any zero bytes. Any failure gives an empty string, and so does a null URL before
     * initCurrentURL, so button targets fall back to the bare relative path.
     */
    private String getCurrentUrl() {
        AESEncryptionForCommunication aes = new AESEncryptionForCommunication();
        byte[] result;
        String s;
        try {
            result = aes.decrypt(App.instance().getCurrentURL());
            s = new String(result).trim();
        } catch (Exception e) {
            s = "";
        }

        return s ;
    }

    private String getCurrentUrlForForgetPass() {
        return getCurrentUrl() + App.instance().getForgetUrl();
    }

    private String getCurrentUrlForSignUp() {
        return getCurrentUrl() + App.instance().getSignupUrl();
    }

    private boolean isCurrentFetchedUrlFilter() {
        return App.instance().isCurrentFetchedUrlFilter();
    }


    /* show error dialogs*/

    private void showAllUrlsFilterDialog() {
        showErrorDialog(R.string.all_urls_filter_error_message);
    }


    private void showSafeServerFilterDialog() {
        showErrorDialog(R.string.safe_server_filter_error_message);

    }

    /**
     * Cancelable, with no button and no action. Used for the two filter errors.
     */
    private void showErrorDialog(int id) {
        showErrorDialog(getResources().getString(id), true, null);
    }

    /**
     * Hides the layout's retry and exit buttons. Only the non-cancelable form gets an OK button,
     * and that button re-runs the action for view unless the app must be disabled.
     */
    private void showErrorDialog(String message, boolean cancelable, final View view) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.alert_label_editor, null);
        dialogBuilder.setView(dialogView);

        TextView textView = dialogView.findViewById(R.id.label_field);
        Button tryAgainBtn = dialogView.findViewById(R.id.try_again);
        tryAgainBtn.setVisibility(View.GONE);

        Button exitBtn = dialogView.findViewById(R.id.exit);
        exitBtn.setVisibility(View.GONE);

        textView.setText(message);
        dialogBuilder.setCancelable(cancelable);

        if (! cancelable) {
            dialogBuilder.setPositiveButton("باشه", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    if (! mustDisableApp())
                       doAction(view);
                }
            });
        }

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }


}
