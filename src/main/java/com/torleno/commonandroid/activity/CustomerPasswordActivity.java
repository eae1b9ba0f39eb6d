/*
 * Gates entry to the app behind a locally checked customer password and, after a fixed start date,
 * shows a notice that can't be cancelled and points the user to a store listing. onCreate builds a
 * DAO from the class the subclass supplies, inflates the password layout, checks the saved
 * password, then checks the date. Both the startup check and the Continue button go through
 * validatePassword, which sets the status text and saves the current password or its expiration
 * through the DAO. activityNeeded lets callers decide beforehand whether this screen should be
 * launched at all.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.db.CustomerAccessDao;
import com.torleno.commonandroid.db.CustomerPassword;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 *         This is an abstract customer password activity which provides the logic to display the view and handle the
 *         password entry. App-specific details are supplied by derived classes.
 */

public abstract class CustomerPasswordActivity extends Activity implements TextView.OnEditorActionListener {



    static final String APP_NAME = "NeoFax_Pediatrics";

    /**
     * Calendar months count from zero, so with START_MONTH of 1 the cutoff built in
     * checkAndShowAlert falls in February, on day 21 at midnight local time.
     */
    public final int START_YEAR = 2025;

    public final int START_MONTH = 1;

    public final int START_DAY = 21;



    static final String MESSAGE_PREAMBLE2 =
            "Don't work at a hospital or facility that subscribes to Micromedex?\nThere's a low-cost solution for you. <APPNAME> is available for a small annual fee. It has the same content and functionality as this app, and content is updated on a monthly basis.\n\nClick here to go to this app:";

    static final String MESSAGE_PREAMBLE2_APPTOKEN = "<APPNAME>";
    static final String PASSWORD_EXPIRED =
            "Your password has expired.  Please provide a current password to continue.";

    static final String PASSWORD_INCORRECT =
            "The password you entered was incorrect.  Please enter the password obtained via the \"Mobile Application Access\" link at the top of the page.\n";

    static final String PASSWORD_INCORRECT_NEOFAX_PEDIATRICS =
            "The password you entered was incorrect.  Please enter the password obtained via the \"Mobile Application Access\" link in the Neofax and Pediatrics - or simply contact our Customer Support Team and they will be happy to assist you.\n";

    static final String PASSWORD_BLANK = "Please provide a password to continue.";

    static final String SUPPORT_URL = "https://support.example/mysupport/s/support-request";

    CustomerAccessDao dao;

    AppCompatTextView preamble1;

    AppCompatTextView supportLink;

    AppCompatTextView entryLabel;

    AppCompatTextView statusMessage;

    EditText passwordEntry;

    AppCompatButton continueButton;

    Button skipButton;

    /**
     * A valid password with this many days left or fewer still passes but brings up the
     * expiring-soon text; for example, 3 days left shows it and 4 does not.
     */
    final static int DAYS_EXPIRING_SOON = 3;

    /**
     * validatePassword fills the %d with calcDaysUntilExpiration(), so an override of
     * getExpiringSoonMessage should keep one integer placeholder, since String.format throws if
     * the format needs more arguments than it is given.
     */
    final static String EXPIRING_SOON =
            "Your Micromedex customer password is expiring in %d days.  You can update it now or touch the Skip button to enter the application.";


    public final String endMessageSunset =
            "Support for this app has ended as of February 20, 2025. Please visit the Google Play Store to download the new Micromedex app.";




    protected String getSupportUrl() {
        return SUPPORT_URL;
    }



    protected String getExpiringSoonMessage() {
        return EXPIRING_SOON;
    }



    protected String getPasswordIncorrectMessage() {
        return PASSWORD_INCORRECT;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }



    abstract protected String getAppNameForPassword();

    /**
     * newDao creates this class by reflection through its no-argument constructor, so the class
     * must be a CustomerAccessDao with an accessible one.
     */
    abstract protected Class getDaoClass();



    /**
     * Order matters: the DAO must exist before checkPasswordStatus reads it, and layoutDesign must
     * bind the views before validatePassword writes to statusMessage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        final RelativeLayout layout = new RelativeLayout(this);
        this.setContentView(layout);
        dao = newDao(this);
        setContentView(R.layout.change_password_activity);
        layoutDesign();
        checkPasswordStatus();
        checkAndShowAlert();

    }



    protected void layoutDesign() {
        preamble1 = (AppCompatTextView) findViewById(R.id.content);
        supportLink = (AppCompatTextView) findViewById(R.id.support_link);
        entryLabel = (AppCompatTextView) findViewById(R.id.entry_label);
        statusMessage = (AppCompatTextView) findViewById(R.id.status_message);
        passwordEntry = (EditText) findViewById(R.id.editTextPassword);
        continueButton = (AppCompatButton) findViewById(R.id.continuebutton);

        // the support link to open the help site.
        supportLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSupportPage();
            }
        });

        // Starts blank; validatePassword sets it only for an unknown, expired or inactive
        // password, or for the expiring-soon warning.
        statusMessage.setText("");

        // keep the password entry single-line
        passwordEntry.setInputType(passwordEntry.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // This class's onEditorAction returns false, so the keyboard action keeps its default
        // behaviour and the Continue button is the only path that submits.
        passwordEntry.setOnEditorActionListener(this);

        // make the password display as **** not normal text,
        passwordEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // the confirm button to test the password locally,
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleContinue();

            }
        });
    }



    /**
     * Both reflection failures are rethrown unchecked, so a bad getDaoClass fails loudly instead
     * of returning null; the DAO is bound to the given context, which need not be this activity.
     */
    CustomerAccessDao newDao(Context context) {
        try {
            CustomerAccessDao localDao = (CustomerAccessDao) getDaoClass().newInstance();
            localDao.setContext(context);
            return localDao;
        } catch (InstantiationException e) {
            throw new RuntimeException("factory error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("factory error", e);
        }

    }



    /**
     * the password activity should be launched if no password is saved, or the one that is is bad or expiring soon
     * 
     * @return true if the password activity should be shown
     */

    public boolean activityNeeded(Context context) {

        // Builds its own DAO on the given context rather than using the dao field, which only
        // onCreate sets.
        CustomerAccessDao cDao = newDao(context);

        final String pw = cDao.fetchCurrentPassword();
        CustomerPassword customerPass = cDao.fetchPasswordDetail(pw);
        boolean rc = false;
        // Checks in order: nothing saved, a saved value unknown to the DAO, an inactive password,
        // or DAYS_EXPIRING_SOON days or fewer left with the warning not yet shown today. For
        // example, 2 days left with the warning already shown today returns false.
        if (pw == null)
            rc = true;
        else if (null == customerPass)
            rc = true;
        else if (!customerPass.calcIsActive())
            rc = true;
        else if (customerPass.calcDaysUntilExpiration() <= DAYS_EXPIRING_SOON
                && !cDao.wasExpirationTextShownToday(context))
            rc = true;
        return rc;
    }



    /**
     * Runs the saved password through validatePassword so the screen opens with the matching
     * status; a null or empty saved password leaves the status blank.
     */
    void checkPasswordStatus() {
        if (dao == null) {
            logi("no dao");
            finish();
        }
        final String pw = dao.fetchCurrentPassword();
        validatePassword(pw);

    }



    /**
     * Only a password that validatePassword accepts ends the activity with RESULT_OK; otherwise
     * the screen stays open showing the status message.
     */
    void handleContinue() {
        final String candidate = passwordEntry.getText().toString();
        if (validatePassword(candidate)) {
            setResult(RESULT_OK);
            finish();
        }
    }



    /**
     * Returns true only for an active password. An unknown password shows the incorrect-password
     * text. A password not yet flagged expired whose days left have reached zero or fewer is saved
     * as expired and shows PASSWORD_EXPIRED. Any other inactive password shows the incorrect text.
     * Null or empty input returns false and leaves the message unchanged.
     */
    boolean validatePassword(String candidate) {

        CustomerPassword customerPass = dao.fetchPasswordDetail(candidate);
        boolean rc = false;
        if (candidate == null || candidate.equals("")) {
        }

        else if (customerPass == null && getAppNameForPassword() == APP_NAME) {
            statusMessage.setText(PASSWORD_INCORRECT);
        } else if (customerPass == null)
            statusMessage.setText(getPasswordIncorrectMessage());
        else if (!customerPass.calcIsActive()) {
            if (!customerPass.isExpired() && customerPass.calcDaysUntilExpiration() <= 0) {
                dao.persistPasswordExpiration(candidate);
                statusMessage.setText(PASSWORD_EXPIRED);
            } else {
                if (getAppNameForPassword() == APP_NAME) {
                    statusMessage.setText(PASSWORD_INCORRECT);
                } else {
                    statusMessage.setText(getPasswordIncorrectMessage());
                }
            }

        } else {
            // An accepted password is saved as current in both branches. Inside the warning window
            // the DAO also records that the warning was shown today, which keeps activityNeeded
            // from requesting this screen again that day; 2 days left shows the text formatted
            // with 2.
            rc = true;
            if (customerPass.calcDaysUntilExpiration() <= DAYS_EXPIRING_SOON) {
                dao.markExpirationTextShownToday(this);
                dao.persistCurrentPassword(candidate);
                statusMessage.setText(String.format(getExpiringSoonMessage(),
                        customerPass.calcDaysUntilExpiration()));
            } else {
                dao.persistCurrentPassword(candidate);
            }
        }
        return rc;
    }



    void showSupportPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getSupportUrl())));
    }



    // logs at info level under the class tag.

    static final String LOGTAG = CustomerPasswordActivity.class.getSimpleName();

    static void logi(String message) {
        Log.i(LOGTAG, message);
    }



    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Compares the current moment with the START_* cutoff; any time after it shows the
     * discontinued notice each time this activity is created.
     */
    public void checkAndShowAlert() {
        Calendar lastDate = Calendar.getInstance();
        lastDate.set(START_YEAR, START_MONTH, START_DAY, 0, 0, 0);
        Date d = lastDate.getTime();
        Calendar today = Calendar.getInstance();
        Date currentDate = today.getTime();
        if (currentDate.after(d)) {
            showAlertDownload();
        }
    }



    /**
     * The dialog can't be cancelled, so Download is the only way out of it; that button finishes
     * this activity and then opens the store listing.
     */
    public void showAlertDownload() {

        final android.app.AlertDialog alertDialog = new AlertDialog.Builder(this,
                android.R.style.Theme_Holo_Light_Dialog)
                        .setTitle("App Discontinued")
                        .setCancelable(false)
                        .setMessage(endMessageSunset)
                        .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                handleDownload();
                            }
                        }).show();

        try {
            // Makes the dialog window background transparent; any failure here is ignored, so the
            // dialog still shows.
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (Exception ignored) {
        }
    }



    /**
     * Tries the store app URI first; if no activity handles it, the resulting
     * ActivityNotFoundException falls back to the same listing over https in a browser.
     */
    public void handleDownload() {

        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.micromedex.coremobile"));
            startActivity(marketIntent);

        } catch (ActivityNotFoundException e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=com.micromedex.coremobile"));
            startActivity(browserIntent);
        }



    }
}
