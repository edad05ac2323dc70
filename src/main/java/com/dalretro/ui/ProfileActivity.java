/*
 * Shows the signed-in user's profile and lets them log out. On creation it reads the user from the
 * stored session and fills the views from that copy at once, then signs in again with the stored
 * email and password. On success the fresh user, keeping the old password, is saved to the session
 * and the views are filled again; errors are ignored. Logout is confirmed in a dialog and then
 * reported to the calling activity as result code 11 rather than done here. It also shows the app
 * version and a button that opens the website.
 */
package com.dalretro.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalretro.R;
import com.dalretro.database.UserSession;
import com.dalretro.model.APIError;
import com.dalretro.model.User;
import com.dalretro.model.deserializer.UserDeserializer;
import com.dalretro.service.api.ApiCallback;
import com.dalretro.service.api.UserService;
import com.dalretro.ui.dialog.DialogFragment;
import com.dalretro.ui.view.CustomToolbar;
import com.dalretro.util.DateUtils;

public class ProfileActivity extends AppCompatActivity {

    private CustomToolbar toolbar;
    private Menu menu;
    private Resources resources;
    /**
     * Holds the session's user, replaced by the refreshed one when the background sign-in
     * succeeds; fillProfile and refreshProfile both read it.
     */
    private User user;

    private TextView emailText;
    private TextView membershipCardText;
    private TextView sinceDateText;
    private TextView nameLabelText;
    private TextView nameText;
    private TextView lastNameLabelText;
    private TextView lastNameText;
    private TextView birthPlaceLabelText;
    private TextView birthPlaceText;
    private TextView birthDateLabelText;
    private TextView birthDateText;
    private TextView fiscalCodeLabelText;
    private TextView fiscalCodeText;
    private TextView addressLabelText;
    private TextView addressText;
    private TextView phoneLabelText;
    private TextView phoneText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        resources = getResources();
        // fillProfile does nothing when this is null.
        user = UserSession.getCurrentUser(this);

        toolbar = findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Up finishes this activity through onOptionsItemSelected without setting a result, so the
        // caller does not log out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The overridden setTitle writes to the custom toolbar without a null check, so this call
        // must follow the toolbar lookup above.
        setTitle(R.string.profile_title);

        emailText = findViewById(R.id.profile_email_textView);
        membershipCardText = findViewById(R.id.profile_membership_card_textView);
        sinceDateText = findViewById(R.id.profile_since_date_textView);
        nameLabelText = findViewById(R.id.profile_name_label_textView);
        nameText = findViewById(R.id.profile_name_textView);
        lastNameLabelText = findViewById(R.id.profile_last_name_label_textView);
        lastNameText = findViewById(R.id.profile_last_name_textView);
        birthPlaceLabelText = findViewById(R.id.profile_birth_place_label_textView);
        birthPlaceText = findViewById(R.id.profile_birth_place_textView);
        birthDateLabelText = findViewById(R.id.profile_birth_date_label_textView);
        birthDateText = findViewById(R.id.profile_birth_date_textView);
        fiscalCodeLabelText = findViewById(R.id.profile_fiscal_code_label_textView);
        fiscalCodeText = findViewById(R.id.profile_fiscal_code_textView);
        addressLabelText = findViewById(R.id.profile_address_label_textView);
        addressText = findViewById(R.id.profile_address_textView);
        phoneLabelText = findViewById(R.id.profile_phone_number_label_textView);
        phoneText = findViewById(R.id.profile_phone_number_textView);

        // Filling from the stored copy first gives the screen data right away; refreshProfile
        // updates it later, from its success callback.
        fillProfile();

        refreshProfile();

        Button openWebsiteButton = findViewById(R.id.profile_open_site_button);
        openWebsiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebsite();
            }
        });

        // Reads this app's own package info to show its version name; if the lookup fails, the
        // stack trace is printed and the version view keeps its layout text.
        try {
            // Bind version.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionText = findViewById(R.id.profile_app_version_textView);
            String versionString = pInfo.versionName;
            versionText.setText(getString(R.string.app_version_template, versionString));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        // Returning true shows the inflated menu, which holds the logout item.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectId = item.getItemId();
        switch (selectId) {
            // Logout is only confirmed here; it is carried out by MainActivity after this activity
            // finishes with result 11.
            case R.id.profile_menu_logout:
                confirmLogout();
                break;
            case android.R.id.home: // UP button.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // region **** Activity title ****

    @Override
    public void setTitle(int titleId) {
        toolbar.setTitle(titleId);
    }

    // endregion

    // region **** Profile data ****

    private void fillProfile() {
        // Each field and its label are hidden first and shown again only when the value is
        // present, so a field emptied by a refresh is hidden too.
        if (user != null) {
            // The array lists each value view next to its label; a new field needs both added
            // here, or it keeps its visibility from the previous fill.
            for (View view : new View[] {membershipCardText, sinceDateText, nameText, nameLabelText,
                    lastNameText, lastNameLabelText, birthPlaceText, birthPlaceLabelText,
                    birthDateText, birthDateLabelText, fiscalCodeText, fiscalCodeLabelText,
                    addressText, addressLabelText, phoneText, phoneLabelText}) {
                view.setVisibility(View.GONE);
            }
            emailText.setText(user.getEmail());
            // The membership card and the since date also need the session to be ready, not only a
            // non-null value; the other fields test their value alone.
            if (UserSession.isReady(this) && user.getMembershipCardNumber() != null) {
                membershipCardText.setText(getString(R.string.profile_membership_card, user.getMembershipCardNumber()));
                membershipCardText.setVisibility(View.VISIBLE);
            }
            if (UserSession.isReady(this) && user.getFirstAssociationDate() != null) {
                sinceDateText.setText(getString(R.string.profile_since, DateUtils.formatMonthDate(user.getFirstAssociationDate())));
                sinceDateText.setVisibility(View.VISIBLE);
            }
            // TextUtils.isEmpty treats null and an empty string alike, so a blank name hides both
            // the name and its label.
            if (!TextUtils.isEmpty(user.getFirstName())) {
                nameText.setText(user.getFirstName());
                nameText.setVisibility(View.VISIBLE);
                nameLabelText.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(user.getLastName())) {
                lastNameText.setText(user.getLastName());
                lastNameText.setVisibility(View.VISIBLE);
                lastNameLabelText.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(user.getBirthPlace())) {
                birthPlaceText.setText(user.getBirthPlace());
                birthPlaceText.setVisibility(View.VISIBLE);
                birthPlaceLabelText.setVisibility(View.VISIBLE);
            }
            // Birthdate is a date object, not text, so only null hides it.
            if (user.getBirthdate() != null) {
                birthDateText.setText(DateUtils.formatDate(user.getBirthdate()));
                birthDateText.setVisibility(View.VISIBLE);
                birthDateLabelText.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(user.getTaxCode())) {
                fiscalCodeText.setText(user.getTaxCode());
                fiscalCodeText.setVisibility(View.VISIBLE);
                fiscalCodeLabelText.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(user.getAddress())) {
                addressText.setText(user.getAddress());
                addressText.setVisibility(View.VISIBLE);
                addressLabelText.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(user.getMobile())) {
                phoneText.setText(user.getMobile());
                phoneText.setVisibility(View.VISIBLE);
                phoneLabelText.setVisibility(View.VISIBLE);
            }
        }
    }

    // endregion

    private void openWebsite() {
        // Opens the website URL from resources with ACTION_VIEW, which lets the system choose the
        // app that handles it.
        String url = getString(R.string.mami_voice_app_website_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void confirmLogout() {
        // The positive button finishes with the logout result; the negative button only closes the
        // dialog.
        DialogFragment logoutDialog = new DialogFragment()
                .setTitle(resources.getString(R.string.logout_dialog_title))
                .setMessage(resources.getString(R.string.logout_dialog_message))
                .setPositiveButton(resources.getString(R.string.logout_dialog_positive_dismiss), new DialogFragment.DismissCallback() {
                    @Override
                    public void onAction() {
                        finishWithLogout();
                    }
                })
                .setNegativeButton(resources.getString(R.string.logout_dialog_negative_dismiss), new DialogFragment.DismissCallback() {
                    @Override
                    public void onAction() {
                        // Does nothing.
                    }
                });
        logoutDialog.show(getSupportFragmentManager(), "fragment_dialog");
    }

    private void finishWithLogout() {
        // Result code 11 is the value that MainActivity's onActivityResult tests, together with
        // its request code 11, before logging out; the starting intent is handed back as data.
        setResult(11, getIntent());
        finish();
    }

    private void refreshProfile() {
        // Builds a Gson with UserDeserializer registered for User; signIn receives it along with
        // the stored email and password.
        Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).create();
        UserService.signIn(this, new ApiCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // Keeps the stored password on the refreshed user.
                user.setPassword(ProfileActivity.this.user.getPassword());

                // Binds the data.
                ProfileActivity.this.user = user;
                // Saving to the session means later reads through UserSession.getCurrentUser, as
                // in this activity's onCreate, get the refreshed user.
                UserSession.saveUser(ProfileActivity.this, user);
                // Refills the views; the hide-first step in fillProfile also hides fields the
                // refreshed user no longer has.
                fillProfile();
            }

            @Override
            public void onError(APIError error) {
                // Do nothing, it is a spontaneous request.
            }

            @Override
            public void onFailure(String message, Integer responseCode) {
                // Do nothing, it is a spontaneous request.
            }
        }, gson, user.getEmail(), user.getPassword());
    }
}
