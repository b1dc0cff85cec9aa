/*
 * Collects a star rating and optional comment for one order, posts them through the shared API
 * client, and on success hands the order ID and rating back to the launching activity with
 * RESULT_OK. The order ID and restaurant name arrive as intent extras read in onCreate. The
 * continue button runs proceed, which checks the rating, shows a blocking progress dialog and
 * sends the request. Both network callbacks dismiss that dialog before doing anything else.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.widget.MutableStarsView;
import au.com.dalvovel.android.util.DalvoVelUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteReviewActivity extends AppCompatActivity {

    /**
     * Intent extra keys: the order ID and restaurant name are read at launch, and the order ID and
     * rating keys are reused on the result intent.
     */
    public static final String EXTRA_ORDER_ID = "WRITE_REVIEW_ACTIVITY_EXTRA_ORDER_ID";
    public static final String EXTRA_RESTAURANT_NAME = "WRITE_REVIEW_ACTIVITY_EXTRA_RESTAURANT_NAME";
    public static final String EXTRA_RESTAURANT_ID = "WRITE_REVIEW_ACTIVITY_EXTRA_RESTAURANT_ID";
    public static final String EXTRA_RATING = "WRITE_REVIEW_ACTIVITY_EXTRA_RATING";

    /**
     * Holds -1 when the extras lack this key and stays 0 when the intent has no extras at all; it
     * is sent with the review and echoed in the result.
     */
    private int mOrderID;

    private EditText mCommentEditText;
    private MutableStarsView mStarsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_review);

        if (findViewById(R.id.toolbar) != null) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.write_review);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to empty so the title still formats without a name, giving "How would you rate
        // your order from\n" followed by nothing.
        String restaurantName = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mOrderID = extras.getInt(EXTRA_ORDER_ID, -1);
            restaurantName = extras.getString(EXTRA_RESTAURANT_NAME, "");
        }

        ((TextView) findViewById(R.id.title_text_view)).setText(String.format("How would you rate your order from\n%s", restaurantName));
        mCommentEditText = (EditText) findViewById(R.id.review_edit_text);
        mStarsView = (MutableStarsView) findViewById(R.id.review_stars);

        // The disclaimer view keeps its layout text unless the API client holds a disclaimer
        // string.
        if(DalvoVelApiClient.get(this).getREVIEW_DISCLAIMER() != null){
            ((TextView) findViewById(R.id.order_review_disclaimer)).setText(DalvoVelApiClient.get(this).getREVIEW_DISCLAIMER());
        }

        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });
    }

    /**
     * The toolbar's up arrow closes the screen without setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Continue
     */
    private void proceed() {
        // Check that ratings is not 0
        if(mStarsView.getUserRating() <= 0){
            DalvoVelUtils.promptAlertDialog(WriteReviewActivity.this, "Please select a rating.");
            return;
        }

        // Indeterminate dialog shown before the request is built; each listener below dismisses it
        // first.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Submitting", "Please wait", true);

        JSONObject reviewInput = new JSONObject();
        try {
            // The rating is read from the stars view here and read again in the success listener
            // for the result intent.
            reviewInput.put("starRating", mStarsView.getUserRating());
            reviewInput.put("text", mCommentEditText.getText().toString());
        } catch (JSONException e) {
            DalvoVelUtils.promptAlertDialog(WriteReviewActivity.this, e.getLocalizedMessage());
        }

        Response.Listener successListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                progressDialog.dismiss();

                // Returns the order and its rating so the caller can update that order; for
                // example, order 42 rated 4 gives a result with order ID 42 and rating 4.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_ORDER_ID, mOrderID);
                returnIntent.putExtra(EXTRA_RATING, mStarsView.getUserRating());

                setResult(RESULT_OK,returnIntent);
                finish();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                String errorMsg = error.getLocalizedMessage();

                // A server status of 500 replaces the error's text with a generic message; any
                // other failure, including one with no network response, shows the error's
                // localized message.
                if(error.networkResponse != null && error.networkResponse.statusCode == 500) {
                    errorMsg = "Unknown error.";
                }

                DalvoVelUtils.promptAlertDialog(WriteReviewActivity.this, "Oops", errorMsg);
            }
        };

        // post
        DalvoVelApiClient.get(this).writeReview(this, mOrderID, reviewInput, successListener, errorListener);
    }

}
