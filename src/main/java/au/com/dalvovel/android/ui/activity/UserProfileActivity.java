/*
 * Shows and edits the signed-in user's profile held by UserManager. onCreate binds the views,
 * installs the listeners and calls refresh, which hides the content, shows a progress view and
 * asks UserManager to refresh the user; on success the views are filled from the cached User. Save
 * copies the view values into that User and uploads it only when it reports itself dirty. The
 * saved-items dialog calls back the two delete methods, which ask the API to delete, then remove
 * the item from the local User and post a rebuilt item list. The mobile field accepts only digits
 * and spaces and is reformatted as the user types.
 */
package au.com.dalvovel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.UserProfileUpdatedEvent;
import au.com.dalvovel.android.model.Achievement;
import au.com.dalvovel.android.model.Address;
import au.com.dalvovel.android.model.CreditCard;
import au.com.dalvovel.android.model.User;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.DialogFragment.UserSavedItemsDialogFragment;
import au.com.dalvovel.android.ui.widget.UserProfileSectionHeaderView;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.UserManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity implements
        UserSavedItemsDialogFragment.UserSavedItemsDialogListener
{
    EditText firstNameEditText;
    EditText lastNameEditText;
    EditText mobileEditText;
    EditText emailEditText;
    CheckBox receiveNewsletterCheckBox;
    CheckBox receiveReviewReminderCheckBox;
    CheckBox showGravatarCheckBox;
    Button saveButton;
    Button changePasswordButton;
    Button removeSavedAddressButton;
    Button removeSavedCreditcardButton;
    UserProfileSectionHeaderView badgeHeaderView;
    HorizontalScrollView badgeScrollView;
    ViewGroup badgeViewGroup;
    /**
     * Shown while refresh waits for UserManager, and hidden once it answers.
     */
    ViewGroup progressViewGroup;
    ScrollView scrollView; // Content container


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        // Setup references to UI elements
        badgeHeaderView = (UserProfileSectionHeaderView) findViewById(R.id.badgeHeaderView);
        badgeViewGroup = (ViewGroup) findViewById(R.id.badgeViewGroup);
        badgeScrollView = (HorizontalScrollView) findViewById(R.id.badgeScrollView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        progressViewGroup = (ViewGroup) findViewById(R.id.progressViewGroup);
        firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
        mobileEditText = (EditText) findViewById(R.id.mobileEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        receiveNewsletterCheckBox = (CheckBox) findViewById(R.id.receiveNewsletterCheckBox);
        receiveReviewReminderCheckBox = (CheckBox) findViewById(R.id.receiveReviewReminderCheckBox);
        showGravatarCheckBox = (CheckBox) findViewById(R.id.showGravatarCheckBox);
        saveButton = (Button) findViewById(R.id.saveButton);
        changePasswordButton = (Button) findViewById(R.id.changePasswordButton);
        removeSavedAddressButton = (Button) findViewById(R.id.removeSavedAddressButton);
        removeSavedCreditcardButton = (Button) findViewById(R.id.removeSavedCreditcardButton);

        // Set custom toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setTitle(R.string.user_profile_edit_your_details);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup UI events
        setupGenericUIEvents();
        // The mobile filter and watcher are installed before refresh fills the fields, so the
        // loaded mobile number goes through the same formatting as typed input.
        setupUserInfoUIEvents();

        // Populate user information
        refresh();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Returning true consumes the Up press after closing the activity.
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Hides the content and shows the progress view, then waits for UserManager's callback. On
     * success updateUserInfoDisplay makes the content visible again. On failure only an alert is
     * shown and the content stays hidden.
     */
    private void refresh()
    {
        UserManager.UserRefreshListener userRefreshListener = new UserManager.UserRefreshListener()
        {
            @Override
            public void onUserRefresh(boolean success)
            {
                // Hidden on both outcomes, so the progress view never stays up after the callback.
                progressViewGroup.setVisibility(View.GONE);

                if (success)
                {
                    updateUserInfoDisplay();
                }
                else
                {
                    DalvoVelUtils.promptAlertDialog(UserProfileActivity.this,
                            UserProfileActivity.this.getString(R.string.error_failed_to_get_user_info));
                }
            }
        };

        scrollView.setVisibility(View.GONE);
        progressViewGroup.setVisibility(View.VISIBLE);

        UserManager.get(this).refreshUser(this, userRefreshListener);
    }


    private void updateUserInfoDisplay()
    {
        // Reads the cached user that the successful refresh has just loaded.
        User user = UserManager.get(this).getUser();

        firstNameEditText.setText(user.getFirstName());
        lastNameEditText.setText(user.getLastName());
        mobileEditText.setText(user.getMobile());
        emailEditText.setText(user.getEmail());
        receiveNewsletterCheckBox.setChecked(user.isReceiveNewsletter());
        receiveReviewReminderCheckBox.setChecked(user.isReceiveReviewReminder());
        showGravatarCheckBox.setChecked(user.isShowGravatar());

        ArrayList<Achievement> achievementList = user.getAchievements();

        // If user doesn't have any badge, the badge section should not be displayed.
        if ((achievementList != null) && (achievementList.size() > 0))
        {
            badgeHeaderView.setVisibility(View.VISIBLE);
            badgeScrollView.setVisibility(View.VISIBLE);
            // Old badges are cleared first, so a repeated refresh does not duplicate them.
            badgeViewGroup.removeAllViews();

            for (Achievement achievement : achievementList)
            {
                // Create layout params for view placement
                float itemRightMargin = this.getResources().getDimension(R.dimen.activity_horizontal_margin);
                float itemWidth = this.getResources().getDimension(R.dimen.badge_view_width);

                // Each badge gets a fixed width and wrap-content height, with a right margin to
                // space it from the next badge.
                LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams((int)itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                viewLayoutParams.setMargins(0, 0, (int)itemRightMargin, 0);

                // Inflate the badge view.
                LayoutInflater inflater = getLayoutInflater();
                ViewGroup badgeView = (ViewGroup) inflater.inflate(R.layout.view_badge, null);
                badgeView.setLayoutParams(viewLayoutParams);

                ImageView badgeImageView = (ImageView) badgeView.findViewById(R.id.imageView);
                // Picasso loads the image asynchronously and sets it on the view when ready.
                Picasso.with(this).load(achievement.getImageUrl()).into(badgeImageView);

                TextView titleTextView = (TextView) badgeView.findViewById(R.id.titleTextView);
                titleTextView.setText(achievement.getBadgeName());

                TextView levelTextView = (TextView) badgeView.findViewById(R.id.levelTextView);
                levelTextView.setText(achievement.getBadgeLevel());

                badgeViewGroup.addView(badgeView);
            }
        }
        else
        {
            badgeHeaderView.setVisibility(View.GONE);
            badgeScrollView.setVisibility(View.GONE);
        }

        scrollView.setVisibility(View.VISIBLE);
    }


    private void setupGenericUIEvents()
    {
        // Change password button click listener
        changePasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent settingsIntent = new Intent(UserProfileActivity.this, ChangePasswordActivity.class);
                startActivity(settingsIntent);
            }
        });


        // Remove saved address button click listener
        removeSavedAddressButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showRemoveSavedAddressDialog();
            }
        });

        // Remove saved creditcard button click listener
        removeSavedCreditcardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showRemoveSavedCreditcardDialog();
            }
        });
    }


    /**
     * Builds the dialog from the addresses in the cached User when the button is pressed. This
     * activity is passed as the listener that receives the delete callbacks.
     */
    private void showRemoveSavedAddressDialog()
    {
        String title = getString(R.string.user_profile_remove_saved_address_button_title);
        String emptyMessage = getString(R.string.user_profile_add_new_address_prompt);
        ArrayList<UserSavedItemsDialogFragment.Item> itemList = getDeleteDialogAddressItemList();
        UserSavedItemsDialogFragment.ListItemType itemType = UserSavedItemsDialogFragment.ListItemType.LIST_ITEM_TYPE_ADDRESS;
        UserSavedItemsDialogFragment.UserSavedItemsDialogListener userDialogListener = this;

        UserSavedItemsDialogFragment dialogFragment = UserSavedItemsDialogFragment.newInstance(title, emptyMessage, itemList, itemType, userDialogListener);

        dialogFragment.show(getSupportFragmentManager(), "au.com.dalvovel.android.ui.DialogFragment.UserSavedItemsDialogFragment");
    }


    @Override
    public void onCreditCardItemDeleteDialogDelete(String itemId)
    {
        // itemId is the string form of the integer id built in getDeleteDialogAddressItemList or
        // getDeleteDialogCreditcardItemList, so it parses back to the same id. A non-numeric
        // string would throw NumberFormatException.
        final int tokenId = Integer.parseInt(itemId);

        Response.Listener<JSONObject> postSuccessListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // After deleting creditcard, remove it from local user record
                UserManager.get(UserProfileActivity.this).getUser().removeCreditCard(tokenId);

                // Posts the list rebuilt after the removal, wrapped in the dialog fragment's
                // update event.
                EventBus.getDefault().post(new UserSavedItemsDialogFragment.ItemUpdateEvent(getDeleteDialogCreditcardItemList()));
            }
        };

        Response.ErrorListener postErrorListener  = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                DalvoVelUtils.promptAlertDialog(UserProfileActivity.this,
                        getString(R.string.error_dialog_title),
                        getString(R.string.error_failed_to_delete_saved_creditcard));
            }
        };

        DalvoVelApiClient.get(this)
                .deleteSavedCreditCard(this, tokenId, postSuccessListener, postErrorListener);
    }


    @Override
    public void onAddressItemDeleteDialogDelete(String itemId)
    {
        // Same flow as the credit card delete: parse the id, call the API, and on success remove
        // the item locally and post the rebuilt address list.
        final int addressId = Integer.parseInt(itemId);

        Response.Listener<JSONObject> postSuccessListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // After deleting address, remove it from local user record
                UserManager.get(UserProfileActivity.this).getUser().removeAddress(addressId);

                EventBus.getDefault().post(new UserSavedItemsDialogFragment.ItemUpdateEvent(getDeleteDialogAddressItemList()));
            }
        };

        Response.ErrorListener postErrorListener  = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                DalvoVelUtils.promptAlertDialog(UserProfileActivity.this,
                        getString(R.string.error_dialog_title),
                        getString(R.string.error_failed_to_delete_saved_address));
            }
        };

        DalvoVelApiClient.get(this)
                .deleteSavedAddress(this, addressId, postSuccessListener, postErrorListener);
    }


    /**
     * Turns each saved address into a dialog item of its formatted text and its id as a string. An
     * empty address list gives an empty item list.
     */
    private ArrayList<UserSavedItemsDialogFragment.Item> getDeleteDialogAddressItemList()
    {
        User user = UserManager.get(this).getUser();

        ArrayList<UserSavedItemsDialogFragment.Item> dialogItemList = new ArrayList<>();

        for (Address address : user.getAddresses())
        {
            String addressDisplayName = address.getFormattedString(this);
            Integer addressId = address.getId();

            dialogItemList.add(new UserSavedItemsDialogFragment.Item(addressDisplayName, addressId.toString()));
        }

        return dialogItemList;
    }


    private void showRemoveSavedCreditcardDialog()
    {
        String title = getString(R.string.user_profile_remove_saved_creditcard_button_title);
        String emptyMessage = getString(R.string.user_profile_add_new_creditcard_prompt);
        ArrayList<UserSavedItemsDialogFragment.Item> itemList = getDeleteDialogCreditcardItemList();
        UserSavedItemsDialogFragment.ListItemType itemType = UserSavedItemsDialogFragment.ListItemType.LIST_ITEM_TYPE_CREDIT_CARD;
        UserSavedItemsDialogFragment.UserSavedItemsDialogListener userDialogListener = this;

        UserSavedItemsDialogFragment dialogFragment = UserSavedItemsDialogFragment.newInstance(title, emptyMessage, itemList, itemType, userDialogListener);

        dialogFragment.show(getSupportFragmentManager(), "au.com.dalvovel.android.ui.DialogFragment.UserSavedItemsDialogFragment");
    }


    private ArrayList<UserSavedItemsDialogFragment.Item> getDeleteDialogCreditcardItemList()
    {
        User user = UserManager.get(this).getUser();

        ArrayList<UserSavedItemsDialogFragment.Item> dialogItemList = new ArrayList<>();

        for (CreditCard creditCard : user.getCreditCards())
        {
            String creditCardDisplayName = creditCard.getDisplayName();

            // An expired card keeps its entry but gets a marker, so a card shown as "card A"
            // becomes "card A (expired)".
            if (creditCard.hasExpired())
            {
                creditCardDisplayName += " (expired)";
            }

            Integer tokenId = creditCard.getTokenId();

            dialogItemList.add(new UserSavedItemsDialogFragment.Item(creditCardDisplayName, tokenId.toString()));
        }

        return dialogItemList;
    }


    private void setupUserInfoUIEvents()
    {
        // Save button click listener
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Copies the field values into the User first, so saveUserInfo's dirty check sees
                // the edits. A toast is requested for this user-triggered save.
                UserProfileActivity.this.updateUserInfo();
                saveUserInfo(true);
            }
        });

        // Mobile edit text input filter
        InputFilter mobileInputFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // Only allow digits and space character to be input
                for (int i = start; i < end; i++)
                {
                    Character sourceCharacter = source.charAt(i);

                    if (!(Character.isDigit(sourceCharacter) || (sourceCharacter == ' ')))
                    {
                        return "";
                    }
                }
                return null;
            }
        };

        // Add mobile filter to mobile edit text
        mobileEditText.setFilters(new InputFilter[] { mobileInputFilter });

        // Mobile edit text listener
        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // An empty field has nothing to format. The early return also leaves the field
                // clearable.
                if (editable.length() <= 0) return;

                // Remove all spaces char from mobile number input
                String numberWithoutSpaces = editable.toString().replace(" ", "");

                // A maximum mobile number length is 10
                int numberMaxLength = 10;

                // If input mobile number is greater than max length, reduce it to max length
                if (numberWithoutSpaces.length() > numberMaxLength)
                {
                    // Keeps only the first 10 digits. For example, "04123456789" becomes
                    // "0412345678".
                    numberWithoutSpaces = numberWithoutSpaces.substring(0, numberMaxLength);
                }

                // Split mobile number at these points
                int[] splitPoints = { 4, 7 };

                // Construct split part of mobile number
                ArrayList<String> splits = new ArrayList<>();
                int previous = 0;

                // Cuts the digits into groups at positions 4 and 7. "0412345678" gives "0412",
                // "345" and "678", which join to "0412 345 678". "04123" gives "0412" and "3".
                for (int i = 0; i < splitPoints.length; i++)
                {
                    int splitPoint_i = splitPoints[i];
                    int end = Math.min(numberWithoutSpaces.length(), splitPoint_i);
                    // When the number ends before a split point, the loop stops. For example,
                    // "041" ends at index 3, so i = 1 finds end 3 ≤ previous 3 and breaks, leaving
                    // one group.
                    if (end <= previous) break;

                    splits.add(numberWithoutSpaces.substring(previous, end));
                    previous = end;
                }
                // Adds the digits after the last split point, at most three because of the
                // 10-digit cap.
                if (previous < numberWithoutSpaces.length())
                {
                    splits.add(numberWithoutSpaces.substring(previous, numberWithoutSpaces.length()));
                }

                // Format mobile text by inserting spaces
                String formattedString = "";

                for (int i = 0; i < splits.size(); i++)
                {
                    String split_i = splits.get(i);
                    formattedString += split_i;

                    // Spaces go only between groups, never after the last one.
                    if (i != (splits.size() - 1))
                    {
                        formattedString += " ";
                    }
                }

                // Update view
                mobileEditText.removeTextChangedListener(this);
                mobileEditText.setText(formattedString);
                mobileEditText.setSelection(formattedString.length());
                mobileEditText.addTextChangedListener(this);
            }
        };

        // Add watcher to mobile edit text
        mobileEditText.addTextChangedListener(watcher);
    }


    /**
     * Does nothing when there is no user or the user is not dirty, so pressing Save without
     * changes sends no request. Otherwise the User is sent via DalvoVelApiClient.
     */
    private void saveUserInfo(final Boolean showToast)
    {
        final User user = UserManager.get(this).getUser();

        // Nothing to do?
        if ((user == null) || !user.isDirty()) return;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Successfully uploaded user profile. Cleared the dirty flags.
                user.clearDirtyFlag();

                if(showToast)
                {
                    Toast.makeText(UserProfileActivity.this, R.string.user_profile_save_prompt, Toast.LENGTH_LONG).show();
                }

                // Posts UserProfileUpdatedEvent after each successful upload, whether or not a
                // toast is shown.
                EventBus.getDefault().post(new UserProfileUpdatedEvent());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Volley's error message is used first. If it is null or empty, the
                // X-Error-Message response header is used when present. Otherwise the message
                // passed to the dialog stays null or empty.
                String errorMessage = error.getMessage();

                // If response has no data or empty then try to get message from header
                if ((errorMessage == null) || (errorMessage.length() == 0))
                {
                    if (error.networkResponse != null && error.networkResponse.headers != null
                            && error.networkResponse.headers.containsKey("X-Error-Message"))
                    {
                        errorMessage = error.networkResponse.headers.get("X-Error-Message");
                    }
                }

                DalvoVelUtils.promptAlertDialog(UserProfileActivity.this,
                        getString(R.string.error_failed_to_update_profile),
                        errorMessage);
            }
        };

        DalvoVelApiClient.get(this)
                .updateUser(this, user, responseListener, errorListener);
    }


    /**
     * Copies each field into the cached User, one view at a time.
     */
    private void updateUserInfo()
    {
        // Grab all data input by user
        updateUserInfoFromView(firstNameEditText);
        updateUserInfoFromView(lastNameEditText);
        updateUserInfoFromView(mobileEditText);
        updateUserInfoFromView(emailEditText);
        updateUserInfoFromView(receiveNewsletterCheckBox);
        updateUserInfoFromView(receiveReviewReminderCheckBox);
        updateUserInfoFromView(showGravatarCheckBox);
    }


    /**
     * Finds the User on every call and returns early if there is none.
     */
    private void updateUserInfoFromView(View view)
    {
        User user = UserManager.get(this).getUser();

        if (user == null) return;

        // Update values from check boxes
        if (view instanceof CheckBox)
        {
            CheckBox checkBox = (CheckBox) view;

            if (checkBox == receiveNewsletterCheckBox)
            {
                user.setReceiveNewsletter(checkBox.isChecked());
            }
            else if (checkBox == receiveReviewReminderCheckBox)
            {
                user.setReceiveReviewReminder(checkBox.isChecked());
            }
            else if (checkBox == showGravatarCheckBox)
            {
                user.setShowGravatar(checkBox.isChecked());
            }
        }

        // Update values from edit texts
        else if(view instanceof TextView)
        {
            TextView textView = (TextView) view;
            String valueText = textView.getText().toString();

            // Shouldn't continue if user didn't type in anything
            if (valueText.length() == 0) return;

            if (textView == firstNameEditText)
            {
                user.setFirstName(valueText);
            }
            else if (textView == lastNameEditText)
            {
                user.setLastName(valueText);
            }
            else if (textView == mobileEditText)
            {
                // The mobile number is stored as displayed, with its formatting spaces, for
                // example "0412 345 678".
                user.setMobile(valueText);
            }
            else if (textView == emailEditText)
            {
                user.setEmail(valueText);
            }
        }
    }
}
