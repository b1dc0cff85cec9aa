/*
 * Builds the checkout screen from the cart and restaurant held by the application, and signs the
 * user in first when needed. Each choice made here is written into the cart, and onCartChanged
 * then redraws the item rows and choice texts and sends a server review; the pay-difference toggle
 * only sends a review. The activity is registered as the cart's callback from setUp until
 * onDestroy. Only the review matching the newest reviewTick is stored on the cart and drawn as the
 * price summary. Placing an order checks for missing details, encrypts a new card or a saved
 * card's CVV where needed, then posts the full order and returns to the main screen.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.UserProfileUpdatedEvent;
import au.com.dalvovel.android.model.Address;
import au.com.dalvovel.android.model.CreditCard;
import au.com.dalvovel.android.model.CreditCardInfo;
import au.com.dalvovel.android.model.Discount;
import au.com.dalvovel.android.model.Invoice;
import au.com.dalvovel.android.model.OrderReview;
import au.com.dalvovel.android.model.PayDifference;
import au.com.dalvovel.android.model.Promotion;
import au.com.dalvovel.android.model.Restaurant;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.model.User;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.DialogFragment.CVVInputDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.CommentsInputDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.CouponInputDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.CreditCardDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.NewAddressDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.NewMobileDialogFragment;
import au.com.dalvovel.android.ui.widget.OrderDetailRow;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.UserManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The checkout: the cart's lines, the order's time, address, contact, comment, coupon, promotion and
 * payment, priced by the server after every change, and the order placed.
 */
public class ShoppingCartActivity extends AppCompatActivity implements ShoppingCart.Callback,
        NewAddressDialogFragment.NewAddressDialogListener, NewMobileDialogFragment.NewMobileDialogListener {

    /**
     * Request code for ForceSignInActivity; onActivityResult acts on this code alone, and every
     * other result only passes through to super.
     */
    private static final int REQUEST_SIGN_IN = 1010;
    /**
     * Promotion type left out of the promotion picker; showReview shows the public holiday
     * surcharge as its own summary row instead.
     */
    private static final String PUBLIC_HOLIDAY_SURCHARGE_TYPE = "publicHolidaySurchargeSelected";

    /**
     * Taken from the application rather than created here, so other screens share it; submitOrder
     * clears it after a successful order.
     */
    private ShoppingCart cart;
    private Restaurant restaurant;
    /**
     * Read from the isReorder extra; when set, addMore starts the restaurant's menu before this
     * screen closes.
     */
    private boolean isReorder;
    /**
     * Counts review requests: each reviewOrder claims the next tick, and a response is drawn only
     * while its tick still equals this field. Example: two quick edits send ticks 3 then 4; if the
     * answer for 3 arrives after the one for 4, 3 != 4 and it is ignored.
     */
    private long reviewTick;

    /**
     * These views are looked up only in setUp, so they stay null while sign-in is pending and
     * nothing may touch them before then.
     */
    private LinearLayout itemsContainer;
    private TextView timeTextView;
    private TextView addressTextView;
    private TextView mobileTextView;
    private TextView commentTextView;
    private TextView couponTextView;
    private TextView promotionTextView;
    private TextView paymentTextView;
    private CheckBox payDifferenceToggle;
    private TableLayout summaryTable;
    private TextView messageTextView;
    private Button placeOrderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.check_out);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Cart and restaurant come from the application, not the intent; setUp and the methods
        // after it use restaurant without a null check.
        DalvoVelApplication app = (DalvoVelApplication) getApplicationContext();
        cart = app.getShoppingCart();
        restaurant = app.getRestaurant();
        isReorder = getIntent().getBooleanExtra("isReorder", false);

        // An optional message extra is shown in an alert titled with the reorder string; an absent
        // or empty one shows nothing.
        String message = getIntent().getStringExtra("message");
        if (!TextUtils.isEmpty(message)) {
            DalvoVelUtils.promptAlertDialog(this, getString(R.string.reorder), message);
        }

        // setUp runs either here or from onActivityResult after sign-in succeeds, so it runs at
        // most once per start.
        if (UserManager.get(this).isUserLoggedIn()) {
            setUp();
        } else {
            // The order detail needs the user: sign in first.
            startActivityForResult(new Intent(this, ForceSignInActivity.class), REQUEST_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the card scanner's result (1008) on to CreditCardDialogFragment.
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in that is cancelled or fails finishes the checkout, because setUp and the address
        // and card lookups read the user without null checks.
        if (requestCode == REQUEST_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                setUp();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with addCallback in setUp, so the application's cart stops calling back into this
        // activity once it is destroyed.
        cart.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only finishes, uncovering whatever screen is below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the views and their listeners once a user is known, picks a default address, registers
     * as the cart's callback, then draws everything and sends the first review.
     */
    private void setUp() {
        itemsContainer = (LinearLayout) findViewById(R.id.items_container);
        timeTextView = (TextView) findViewById(R.id.time_text_view);
        addressTextView = (TextView) findViewById(R.id.address_text_view);
        mobileTextView = (TextView) findViewById(R.id.mobile_text_view);
        commentTextView = (TextView) findViewById(R.id.comment_text_view);
        couponTextView = (TextView) findViewById(R.id.coupon_text_view);
        promotionTextView = (TextView) findViewById(R.id.promotion_text_view);
        paymentTextView = (TextView) findViewById(R.id.payment_text_view);
        payDifferenceToggle = (CheckBox) findViewById(R.id.pay_difference_toggle);
        summaryTable = (TableLayout) findViewById(R.id.summary_table);
        messageTextView = (TextView) findViewById(R.id.message_text_view);
        placeOrderButton = (Button) findViewById(R.id.place_order_button);

        findViewById(R.id.add_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMore();
            }
        });
        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTime();
            }
        });
        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAddress();
            }
        });
        // The address row applies only to delivery; collection hides it, and missingDetail skips
        // the address check for collection too.
        addressTextView.setVisibility(cart.getOrderType() == RestaurantSummary.OrderType.DELIVERY ? View.VISIBLE : View.GONE);
        mobileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current mobile: the cart's new one if set, else the
                // profile's.
                NewMobileDialogFragment.newInstance(getMobile())
                        .show(getSupportFragmentManager(), NewMobileDialogFragment.FRAGMENT_TAG);
            }
        });
        commentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the cart's comment and, through refreshingListener,
                // redraws and re-reviews the cart when it calls back; the coupon dialog below
                // works the same way.
                CommentsInputDialogFragment dialogFragment = new CommentsInputDialogFragment();
                dialogFragment.setComment(cart.getComments());
                dialogFragment.setListener(refreshingListener());
                dialogFragment.show(getSupportFragmentManager(), null);
            }
        });
        couponTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CouponInputDialogFragment dialogFragment = new CouponInputDialogFragment();
                dialogFragment.setCoupon(cart.getCouponCode());
                dialogFragment.setListener(refreshingListener());
                dialogFragment.show(getSupportFragmentManager(), null);
            }
        });
        promotionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePromotion();
            }
        });
        paymentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePayment();
            }
        });
        // Only the cart's pay-difference flag changes, so a review is sent without redrawing the
        // item rows or choice texts.
        payDifferenceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cart.setPayDifference(isChecked);
                reviewOrder();
            }
        });
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });

        // A saved address that the restaurant delivers to is chosen to begin with.
        if (cart.getOrderType() == RestaurantSummary.OrderType.DELIVERY && !cart.isUsingNewAddress() && cart.getSelectedAddress() == null) {
            // The first address in the list is taken; if none is valid, the address row shows its
            // prompt and placeOrder refuses until one is chosen.
            List<Address> addresses = validAddresses();
            if (!addresses.isEmpty()) {
                cart.setSelectedAddress(addresses.get(0));
            }
        }

        // Registering before the first onCartChanged means later cart changes reach this activity
        // too.
        cart.addCallback(this);
        onCartChanged();
    }

    /**
     * Shared by the comments and coupon dialogs; whichever button they report, the screen redraws
     * from the cart and a new review is sent.
     */
    private DialogInterface.OnClickListener refreshingListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCartChanged();
            }
        };
    }

    /**
     * For a reorder the restaurant's menu is started first, with its id, the order type's ordinal
     * and the reorder flag; in every case this screen then finishes.
     */
    private void addMore() {
        if (isReorder) {
            Intent intent = new Intent(this, RestaurantActivity.class);
            intent.putExtra("au.com.dalvovel.android.RESTAURANT_ID", restaurant.getSummary().getId());
            intent.putExtra("au.com.dalvovel.android.ORDER_TYPE", cart.getOrderType().ordinal());
            intent.putExtra("au.com.dalvovel.android.IS_REORDER", true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onCartChanged() {
        showItems();
        showChoices();
        reviewOrder();
    }

    private void showItems() {
        // Rows are rebuilt from scratch each time, so each minus and plus listener captures the
        // CartItem currently in the cart.
        itemsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final ShoppingCart.CartItem item : cart.getCartItems()) {
            // Items whose count is zero or less stay in the cart's list but get no row.
            if (item.getQuantity() <= 0) {
                continue;
            }
            // Inflating with attachToRoot false gives the row the container's layout params, and
            // the row is added explicitly at the end of the loop.
            View row = inflater.inflate(R.layout.list_item_cart, itemsContainer, false);
            ((TextView) row.findViewById(R.id.title_text_view)).setText(item.getQuantity() + " x " + item.getOrderable().orderableName());
            ((TextView) row.findViewById(R.id.subtitle_text_view)).setText(item.getOrderable().orderableDescription());
            ((TextView) row.findViewById(R.id.price_text_view)).setText(DalvoVelUtils.priceToString(item.priceTotal()));
            row.findViewById(R.id.minus_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count change goes straight to the cart; nothing here redraws, so the
                    // screen updates only through the cart's callback.
                    cart.changeItemCount(item, -1);
                }
            });
            row.findViewById(R.id.plus_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cart.changeItemCount(item, 1);
                }
            });
            itemsContainer.addView(row);
        }
    }

    private void showChoices() {
        List<String> times = orderTimes();
        // The stored index is clamped to the last entry, so an index past the end shows the final
        // time. Example: index 5 with three times shows times.get(2); an empty list shows blank
        // text.
        timeTextView.setText(times.isEmpty() ? "" : times.get(Math.min(cart.getSelectedTimeIndex(), times.size() - 1)));

        // A new address takes precedence over a saved one, matching the order missingDetail checks
        // them in.
        if (cart.isUsingNewAddress()) {
            addressTextView.setText(cart.getNewAddressInfo().getAddress() + " " + cart.getNewAddressInfo().getSuburb());
        } else if (cart.getSelectedAddress() != null) {
            addressTextView.setText(cart.getSelectedAddress().singleLineString(this));
        } else {
            addressTextView.setText(R.string.choose_address);
        }

        String mobile = getMobile();
        // Empty values show the dialog title or a prompt as a placeholder rather than blank text;
        // the comment, coupon and promotion rows below do the same.
        mobileTextView.setText(TextUtils.isEmpty(mobile) ? getString(R.string.mobile_dialog_title) : mobile);
        commentTextView.setText(TextUtils.isEmpty(cart.getComments()) ? getString(R.string.comments_dialog_title) : cart.getComments());
        couponTextView.setText(TextUtils.isEmpty(cart.getCouponCode()) ? getString(R.string.coupon_dialog_title) : cart.getCouponCode());
        promotionTextView.setText(cart.getSelectedPromotion() == null ? getString(R.string.no_promotion) : cart.getSelectedPromotion().getTitle());

        List<String> paymentMethods = paymentMethodNames();
        // An index outside 0 to size-1, such as the negative one missingDetail treats as unchosen,
        // shows the choose-payment prompt.
        int paymentIndex = cart.getSelectedPaymentMethodIndex();
        paymentTextView.setText(paymentIndex >= 0 && paymentIndex < paymentMethods.size()
                ? paymentMethods.get(paymentIndex) : getString(R.string.choose_payment));
    }

    /**
     * A mobile stored on the cart as its new mobile takes precedence over the profile's; returns
     * null when neither exists.
     */
    private String getMobile() {
        if (!TextUtils.isEmpty(cart.getNewMobile())) {
            return cart.getNewMobile();
        }
        User user = UserManager.get(this).getUser();
        return user == null ? null : user.getMobile();
    }

    /**
     * Delivery and collection have separate time lists, and the cart's selected time index refers
     * to whichever one matches the order type.
     */
    private List<String> orderTimes() {
        return cart.getOrderType() == RestaurantSummary.OrderType.DELIVERY
                ? restaurant.getSummary().getDeliveryTimes() : restaurant.getSummary().getCollectionTimes();
    }

    private List<Address> validAddresses() {
        // Needs a signed-in user, since getUser() is dereferenced directly.
        return UserManager.get(this).getUser().getValidDeliveryAddressForRestaurant(this, restaurant);
    }

    /**
     * The user's valid saved cards come first, then the restaurant's payment types, in the order
     * ShoppingCart reads the selected index.
     */
    private List<CreditCard> savedCards() {
        // A cash-only restaurant offers no saved cards, so its payment list starts with the
        // restaurant's payment types at index 0.
        return restaurant.getSummary().isCashOnly()
                ? new ArrayList<CreditCard>() : UserManager.get(this).getUser().getValidCreditCards();
    }

    /**
     * An index i below savedCards().size() names a saved card, and any other maps to
     * getPaymentTypes().get(i - savedCount); the Credit Card type, matched without case, is shown
     * with the new-card label. Example: two saved cards and types [Cash, Credit Card] give four
     * names, where index 3 means a new card.
     */
    private List<String> paymentMethodNames() {
        List<String> names = new ArrayList<>();
        for (CreditCard creditCard : savedCards()) {
            names.add(creditCard.getDisplayName());
        }
        for (String paymentType : restaurant.getSummary().getPaymentTypes()) {
            names.add(paymentType.equalsIgnoreCase("Credit Card") ? getString(R.string.new_credit_card) : paymentType);
        }
        return names;
    }

    /**
     * A plain list dialog: the listener receives the tapped position, which matches the index in
     * items, and Cancel changes nothing.
     */
    private void choose(int titleId, List<String> items, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setItems(items.toArray(new CharSequence[items.size()]), listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void chooseTime() {
        choose(R.string.choose_time, orderTimes(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index refers to orderTimes() for the current order type.
                cart.setSelectedTimeIndex(which);
                onCartChanged();
            }
        });
    }

    private void chooseAddress() {
        // The list is read once and captured, so a tapped index is resolved against the same list
        // the dialog showed.
        final List<Address> addresses = validAddresses();
        List<String> names = new ArrayList<>();
        for (Address address : addresses) {
            names.add(address.singleLineString(this));
        }
        // The new-address entry always comes last, at index addresses.size().
        names.add(getString(R.string.new_address));
        choose(R.string.address_dialog_title, names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < addresses.size()) {
                    cart.setUsingNewAddress(false);
                    cart.setSelectedAddress(addresses.get(which));
                    onCartChanged();
                } else {
                    // Nothing on the cart changes yet; onNewAddressDialogSaveClick switches to the
                    // new address once the dialog saves.
                    new NewAddressDialogFragment().show(getSupportFragmentManager(), NewAddressDialogFragment.FRAGMENT_TAG);
                }
            }
        });
    }

    @Override
    public void onNewAddressDialogSaveClick(DialogFragment dialog) {
        // Clearing the selected saved address leaves the new address as the only address source.
        cart.setUsingNewAddress(true);
        cart.setSelectedAddress(null);
        onCartChanged();
    }

    @Override
    public void onNewMobileDialogPositiveButton(DialogFragment dialog) {
        // Only a redraw and a review happen here; getMobile then reads whatever mobile the cart
        // holds.
        onCartChanged();
    }

    private void choosePromotion() {
        // Promotions come from the last stored review; before any review has been stored, only the
        // no-promotion entry is offered.
        OrderReview review = cart.getLastOrderReview();
        final List<Promotion> promotions = new ArrayList<>();
        if (review != null) {
            for (Promotion promotion : review.getAllowedPromotions()) {
                // The surcharge rides among the allowed promotions but is not one to choose.
                if (!PUBLIC_HOLIDAY_SURCHARGE_TYPE.equals(promotion.getType())) {
                    promotions.add(promotion);
                }
            }
        }
        List<String> names = new ArrayList<>();
        // No promotion sits at index 0, so list index i maps to promotions.get(i - 1). Example:
        // tapping index 2 selects promotions.get(1).
        names.add(getString(R.string.no_promotion));
        for (Promotion promotion : promotions) {
            names.add(promotion.getTitle());
        }
        choose(R.string.dialog_title_restaurant_promotions, names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cart.setSelectedPromotion(which == 0 ? null : promotions.get(which - 1));
                onCartChanged();
            }
        });
    }

    private void choosePayment() {
        // The saved-card count is taken before the dialog opens and splits the tapped index into a
        // saved card or a restaurant payment type.
        final int savedCardsCount = savedCards().size();
        choose(R.string.choose_payment, paymentMethodNames(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // The short-circuit keeps the subtraction non-negative, because only indexes past
                // the saved cards are looked up in the payment types. Example: with 2 saved cards,
                // index 3 reads payment type 1.
                boolean isNewCard = which >= savedCardsCount && restaurant.getSummary().getPaymentTypes()
                        .get(which - savedCardsCount).equalsIgnoreCase("Credit Card");
                if (!isNewCard) {
                    // A saved card or a non-card type is selected at once and clears any new-card
                    // flag.
                    cart.setUseNewCreditCard(false);
                    cart.setSelectedPaymentMethodIndex(which);
                    onCartChanged();
                    return;
                }
                // A new card is selected only after the dialog saves its details; a dismissal
                // leaves the previous payment choice unchanged.
                CreditCardDialogFragment dialogFragment = new CreditCardDialogFragment();
                dialogFragment.setCreditCardInfo(cart.getNewCreditCardInfo());
                dialogFragment.setListener(new CreditCardDialogFragment.CreditCardDialogListener() {
                    @Override
                    public void onCreditCardSaved() {
                        cart.setUseNewCreditCard(true);
                        cart.setSelectedPaymentMethodIndex(which);
                        onCartChanged();
                    }

                    @Override
                    public void onDialogDismissed() {
                    }
                });
                dialogFragment.show(getSupportFragmentManager(), null);
            }
        });
    }

    private void reviewOrder() {
        // The pre-increment claims a fresh tick and makes it the current one before the request is
        // sent.
        final long tick = ++reviewTick;
        // Only the inner order object of the full order is sent for review.
        JSONObject order = cart.getFullOrder(this).optJSONObject("order");
        DalvoVelApiClient.get(this).reviewOrder(this, tick, order, new DalvoVelApiClient.OrderReviewSuccessfulListener() {
            @Override
            public void OnOrderReviewResponse(long reqTick, JSONObject response) {
                // Only the answer to the latest change is shown.
                if (reqTick != reviewTick || isFinishing()) {
                    return;
                }
                OrderReview review = new OrderReview(response.optJSONObject(DalvoVelApiClient.DATA_FIELD));
                cart.setLastOrderReview(review);
                showReview(review);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error text replaces the message line, while the summary table and the
                // place-order button keep their last state.
                if (!isFinishing()) {
                    messageTextView.setVisibility(View.VISIBLE);
                    messageTextView.setText(error.getMessage());
                }
            }
        });
    }

    /**
     * A non-null warning is shown on the row and also flags it, through configure's last argument.
     */
    private void addSummaryRow(String title, String subtitle, String warning, double cost) {
        OrderDetailRow row = new OrderDetailRow(this);
        row.configure(title, subtitle, warning, DalvoVelUtils.priceToString(cost), warning != null);
        summaryTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showReview(OrderReview review) {
        // The table is rebuilt in a fixed order: subtotal, the delivery fee for delivery orders,
        // each discount, the surcharge when positive, the pay difference, then the total.
        summaryTable.removeAllViews();
        addSummaryRow(getString(R.string.subtotal), null, null, review.getSubtotal());
        if (cart.getOrderType() == RestaurantSummary.OrderType.DELIVERY) {
            addSummaryRow(getString(R.string.delivery_fee), null, null, review.getDeliveryFee());
        }
        for (Discount discount : review.getDiscounts()) {
            // Discount values are negated so they show as deductions. Example: a discount of 5.0
            // shows the price string for -5.0.
            addSummaryRow(discount.getType(), null, null, -discount.getValue());
        }
        if (review.publicHolidaySurcharge() > 0) {
            addSummaryRow(getString(R.string.public_holiday_surcharge), null, null, review.publicHolidaySurcharge());
        }
        PayDifference payDifference = review.getPayDifference();
        // The toggle is visible only while the review offers a pay difference.
        payDifferenceToggle.setVisibility(payDifference != null ? View.VISIBLE : View.GONE);
        if (payDifference != null) {
            addSummaryRow(payDifference.getTitle(), payDifference.getDetail(), payDifference.getDisclaimer(), payDifference.getDifference());
        }
        addSummaryRow(getString(R.string.total_price), null, null, review.getGrandTotal());

        // A valid review may still carry a warning, while an invalid one shows its reason and
        // disables ordering.
        String message = review.isValid() ? review.getWarningMessage() : review.getInvalidMessage();
        messageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        messageTextView.setText(message);
        placeOrderButton.setEnabled(review.isValid());
    }

    /**
     * The reason the order can't be placed yet, or null.
     */
    private String missingDetail() {
        // The checks run in this order, and only the first failure is reported.
        if (cart.getTotalQuantityOfAllItems() == 0) {
            return getString(R.string.empty_cart_message);
        }
        if (cart.getOrderType() == RestaurantSummary.OrderType.DELIVERY) {
            boolean hasNewAddress = cart.isUsingNewAddress() && !TextUtils.isEmpty(cart.getNewAddressInfo().getAddress());
            // Using a new address needs a non-empty address line; otherwise a saved address must
            // be selected.
            if (!hasNewAddress && (cart.isUsingNewAddress() || cart.getSelectedAddress() == null)) {
                return getString(R.string.error_address_required);
            }
        }
        if (TextUtils.isEmpty(getMobile())) {
            return getString(R.string.error_mobile_required);
        }
        // A negative index means no payment method has been chosen.
        if (cart.getSelectedPaymentMethodIndex() < 0) {
            return getString(R.string.choose_payment);
        }
        OrderReview review = cart.getLastOrderReview();
        // With no review stored, the API error text is reported; an invalid review reports its own
        // message.
        if (review == null || !review.isValid()) {
            return review == null ? getString(R.string.error_api_error) : review.getInvalidMessage();
        }
        return null;
    }

    private void placeOrder() {
        String missing = missingDetail();
        if (missing != null) {
            DalvoVelUtils.promptAlertDialog(this, getString(R.string.error_dialog_title), missing);
            return;
        }

        final CreditCardInfo.OnCreditCardEncryptionListener encryptionListener = new CreditCardInfo.OnCreditCardEncryptionListener() {
            @Override
            public void onCreditCardEncryptionFinished() {
                submitOrder();
            }

            @Override
            public void onCreditCardEncryptionFailed(Exception e) {
                DalvoVelUtils.promptAlertDialog(ShoppingCartActivity.this, getString(R.string.error_dialog_title), e.getMessage());
            }
        };

        // Indexes below the saved-card count are saved cards, as in paymentMethodNames.
        boolean isSavedCard = cart.getSelectedPaymentMethodIndex() < savedCards().size();
        // A new card is encrypted first; the listener submits on success, and a failure shows its
        // message without submitting.
        if (cart.isUseNewCreditCard() && !isSavedCard) {
            cart.getNewCreditCardInfo().encryptCreditCard(encryptionListener);
        } else if (isSavedCard && cart.getLastOrderReview().doesRequireCVVForSavedCard()) {
            CVVInputDialogFragment dialogFragment = new CVVInputDialogFragment();
            dialogFragment.setListener(new CVVInputDialogFragment.CVVInputDialogListener() {
                @Override
                public void onOK(DialogInterface dialog, String cvv) {
                    // A saved card has no number here, so only its CVV is encrypted.
                    cart.getSavedCreditCardInfo().setCVV(cvv);
                    // Encryption finishes through the same listener as a new card, so a success
                    // submits the order and a failure shows an alert.
                    cart.getSavedCreditCardInfo().getAdyenEncryption(encryptionListener);
                }
            });
            dialogFragment.show(getSupportFragmentManager(), null);
        } else {
            // Other payment types, and saved cards that need no CVV, go straight to submission.
            submitOrder();
        }
    }

    private void submitOrder() {
        // Indeterminate and, with this overload, not cancellable by the user; both response paths
        // dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.placing_order), getString(R.string.please_wait), true);
        // Captured for the Invoice that is saved after a successful order.
        final String mobile = getMobile();
        DalvoVelApiClient.get(this).placeOrder(this, cart.getFullOrder(this), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                UserManager userManager = UserManager.get(ShoppingCartActivity.this);
                // The order is saved to the user before the cart is cleared, and the posted event
                // then tells subscribers the profile changed.
                userManager.saveLastOrderToUser(new Invoice(restaurant, cart.getOrderType(), mobile), userManager.getUser());
                cart.clearCart();
                EventBus.getDefault().post(new UserProfileUpdatedEvent());

                Toast.makeText(ShoppingCartActivity.this, R.string.order_placed_message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ShoppingCartActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops the
                // screens above it instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the cart is left as it was, so the order can be placed again.
                progressDialog.dismiss();
                DalvoVelUtils.promptAlertDialog(ShoppingCartActivity.this, getString(R.string.error_dialog_title), error.getMessage());
            }
        });
    }
}
