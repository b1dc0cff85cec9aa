/*
 * Holds a customer's order while it is being built and turns it into the JSON that is sent when
 * the order is placed. It keeps the cart lines, the order type, and the delivery, payment and
 * contact choices. Each add method merges the request into an existing line when the stored copy
 * serialises to identical JSON. Otherwise it stores a fresh copy rebuilt from that JSON. It then
 * shows a running-total toast, notifies the registered callbacks and sends an analytics event.
 * Checkout screens fill the selection fields through setters, and getFullOrder reads that state,
 * together with the restaurant held by the application, to combine the order and order-detail
 * JSON.
 */
package au.com.dalvovel.android.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.ui.activity.ShoppingCartActivity;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.UserManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart {
	/**
	 * Lines are kept in insertion order. A line whose quantity drops to zero stays in this list,
	 * and generateOrderJSON skips it.
	 */
	private List<CartItem> cartItems = new LinkedList<CartItem>();
	/**
	 * Listeners that are told about every add, count change and clear. clearCart empties this list
	 * before it notifies, so listeners must register again after a clear.
	 */
	private List<Callback> callbacks = new LinkedList<Callback>();
	private Promotion selectedPromotion;
	private Context context;
	/**
	 * Position in the restaurant's delivery or collection time list, chosen by order type in
	 * generateOrderDetailJSON.
	 */
	private int selectedTimeIndex;
	/**
	 * Position in the restaurant's delivery suburb ids. It is used only when neither a new address
	 * with a suburb nor a saved address is chosen.
	 */
	private int selectedSuburbIndex;
	
	private CreditCardInfo newCreditCardInfo;
	private CreditCardInfo savedCreditCardInfo;
	private boolean isUsingNewCreditCard;
	private NewAddressInfo newAddressInfo;
	private boolean isUsingNewAddress;
	/**
	 * Index into a combined list: the user's valid credit cards come first, then the restaurant's
	 * payment types. -1 means nothing is chosen, and the payment credentials are then left unset.
	 */
	private int selectedPaymentMethodIndex = -1;
	private Address selectedAddress;
	private String newMobile;
	private RestaurantSummary.OrderType orderType;
	private String comments;
	private String couponCode;
	private String paypalToken;
	private String stripeToken;
	private Boolean isReorder;
	private Boolean useAndroidPay;
	private Boolean payDifference;
	private OrderReview lastOrderReview;

	
	public void setOrderType(RestaurantSummary.OrderType orderType) {
		this.orderType = orderType;
	}

	/**
	 * One cart line: a stored copy of the orderable plus a count. Each line starts at quantity
	 * one.
	 */
	public class CartItem {

		private int mQuantity = 0;
		private Orderable mItem = null;

		public CartItem(Orderable orderable) {
			mItem = orderable;
			mQuantity = 1;
		}

		public double priceEach() {
			return mItem.orderablePrice();
		}

		/**
		 * Unit price times count, so a line at quantity zero adds nothing to the cart total.
		 */
		public double priceTotal() {
			return mItem.orderablePrice() * mQuantity;
		}

		public void incrementQuantity() {
			mQuantity++;

		}

		public Orderable getOrderable() {
			return mItem;
		}

		public int getQuantity() {
			return mQuantity;
		}

		public void setQuantity(int i) {
			mQuantity = i;
		}
	}

	public interface Callback {
		void onCartChanged();
	}

	/**
	 * The context is kept and later cast to the application class to reach the current restaurant.
	 * The add methods, toast text and JSON builders all rely on it.
	 */
	public ShoppingCart(Context c) {
		this.context = c;
	}

	/**
	 * Zero-quantity lines add nothing here, so this can be zero while cartItems is not empty.
	 */
	public int getTotalQuantityOfAllItems() {
		int totalQty = 0;
		for (CartItem i : cartItems) {
			totalQty += i.getQuantity();
		}
		return totalQty;
	}

	public double getTotalPriceOfAllItems() {
		double totalPrice = 0;
		for (CartItem i : cartItems) {
			totalPrice += i.priceTotal();
		}
		return totalPrice;
	}

	public void openCartActivity(Context context) {
		openCartActivity(context, false, null);
	}

	/**
	 * An empty cart only shows an alert and opens nothing, unless a message is supplied, which
	 * lets a reorder screen open with its notice. The reorder flag is stored on the cart and also
	 * passed to the activity.
	 */
	public void openCartActivity(Context context, boolean isReorder, String message) {
		if (getTotalQuantityOfAllItems() == 0 && TextUtils.isEmpty(message)) {
			DalvoVelUtils.promptAlertDialog(context, context.getString(R.string.empty_cart_title), context.getString(R.string.empty_cart_message));
			return;
		}
		this.isReorder = isReorder;
		Intent intent = new Intent(context, ShoppingCartActivity.class);
		intent.putExtra("isReorder", isReorder);
		if (!TextUtils.isEmpty(message))
			intent.putExtra("message", message);
		context.startActivity(intent);
	}
	
	/**
	 * Rebuilds only the three fields written by toJSONObject. Items, the context and all checkout
	 * choices keep their defaults. The order type is restored by ordinal, so it depends on the
	 * enum's declaration order.
	 */
	public ShoppingCart(JSONObject object) {
		isReorder = object.optBoolean("reorder");
		orderType = RestaurantSummary.OrderType.values()[object.optInt("orderType")];
		useAndroidPay = object.optBoolean("androidPay");
	}

	public void addCallback(Callback c) {
		callbacks.add(c);
	}

	public void removeCallback(Callback c) {
		callbacks.remove(c);
	}

	/**
	 * Callbacks run in registration order. An exception from one is printed and stops the rest
	 * from being called in that pass.
	 */
	public void notifyCallbacks() {
		try {
			for (Callback c : callbacks) {
				c.onCartChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every checkout choice to its starting value, including a payment index of -1 meaning
	 * none. Listeners are removed before the final notify, so that notify reaches no one.
	 */
	public void clearCart() {
		cartItems.clear();
		callbacks.clear();
		selectedPromotion = null;
		selectedTimeIndex = 0;
		selectedSuburbIndex = 0;
		
		isUsingNewCreditCard = false;
		newCreditCardInfo = null;
		savedCreditCardInfo = null;
		selectedPaymentMethodIndex = -1;
		
		newAddressInfo = null;
		isUsingNewAddress = false;
		selectedAddress = null;
		
		newMobile = null;
		comments = null;
		
		couponCode = null;
		comments = null;
		paypalToken = null;
		isReorder = false;
		useAndroidPay = false;
		payDifference = false;
		
		notifyCallbacks();
	}

	public void addMenuItemPrice(Context ctx, MenuItemPrice menuItemPrice) {
		addMenuItemPrice(ctx, menuItemPrice, true, 1);
	}

	/**
	 * A stored line matches only if it is the exact same class, has the same id, and its JSON
	 * equals the request's JSON. So the same dish with different options becomes a separate line.
	 * For example, adding quantity 3 of an unmatched item creates a line at 1 and then increments
	 * it twice, giving 3. A quantity of zero or less still creates a line at 1.
	 */
	public void addMenuItemPrice(Context ctx, MenuItemPrice menuItemPrice, boolean showToast, int quantity) {
		boolean found = false;
		JSONObject object = menuItemPrice.toJSONObject();
		String objectJSON = object.toString();
		for (CartItem cartItem : cartItems) {
			// check if the same item
			if (cartItem.getOrderable().getClass() == MenuItemPrice.class && ((MenuItemPrice) cartItem.getOrderable()).getId() == menuItemPrice.getId()) {
				// check if it has been modified
				MenuItemPrice tempInner = (MenuItemPrice) cartItem.getOrderable();
				// Comparing full serialised JSON treats any difference in chosen options as a
				// different line.
				if (tempInner.toJSONObject().toString().equals(objectJSON)) {
					found = true;
					for (int i = 0; i < quantity; i++)
						cartItem.incrementQuantity();
					break;
				}
			}
		}
		if (!found) {
			// Storing a copy rebuilt from JSON means that later changes to the caller's object
			// cannot alter the cart line. The menu item reference is copied across by hand.
			MenuItemPrice tempItem = new MenuItemPrice(object, orderType);
			tempItem.setMenuItem(menuItemPrice.getMenuItem());
			CartItem cartItem = new CartItem(tempItem);
			for (int i = 0; i < quantity - 1; i++)
				cartItem.incrementQuantity();
			cartItems.add(cartItem);
		}
		if (showToast) {
			String message = ctx.getString(R.string.cart_toast_message, menuItemPrice.orderableName());
			message = addOrderTotalToMessage(message);
			// Only one add toast is shown at a time. A new add cancels the previous one before
			// showing its own.
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
			toast.show();
		}
		notifyCallbacks();
		// analysis
		DalvoVelApplication application = (DalvoVelApplication) ctx.getApplicationContext();
		Tracker t = application.getDefaultTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("ecommerce").setAction("add-to-cart").build());
	}

	public void addSpecial(Context ctx, Special special) {
		addSpecial(ctx, special, true, 1);
	}

	/**
	 * Same merge rules as addMenuItemPrice: exact class, equal id and equal JSON. The rebuilt copy
	 * has its menu item references resolved against the restaurant held by the application.
	 */
	public void addSpecial(Context ctx, Special special, boolean showToast, int quantity) {
		boolean found = false;
		JSONObject object = special.toJSONObject();
		String objectJSON = object.toString();
		for (CartItem cartItem : cartItems) {
			// check if the same item
			if (cartItem.getOrderable().getClass() == Special.class && ((Special) cartItem.getOrderable()).getId() == special.getId()) {
				// check if it has been modified
				Special tempInner = (Special) cartItem.getOrderable();
				if (tempInner.toJSONObject().toString().equals(objectJSON)) {
					found = true;
					for (int i = 0; i < quantity; i++)
						cartItem.incrementQuantity();
					break;
				}
			}
		}
		if (!found) {
			Special tempItem = new Special(object, orderType);
			// Uses the cart's stored context rather than ctx to look up the restaurant.
			tempItem.fixMenuItemReference(((DalvoVelApplication) context.getApplicationContext()).getRestaurant());
			CartItem cartItem = new CartItem(tempItem);
			for (int i = 0; i < quantity - 1; i++)
				cartItem.incrementQuantity();
			cartItems.add(cartItem);
		}
		if (showToast) {
			String message = ctx.getString(R.string.cart_toast_message, special.displayName());
			message = addOrderTotalToMessage(message);
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
			toast.show();
		}
		notifyCallbacks();
		// analysis
		DalvoVelApplication application = (DalvoVelApplication) ctx.getApplicationContext();
		Tracker tracker = application.getDefaultTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("ecommerce").setAction("add-to-cart").build());
	}

	public void addMenuItemPortioned(Context ctx, MenuItemPortioned item) {
		addMenuItemPortioned(ctx, item, true, 1);
	}

	/**
	 * Unlike the other add methods, a match here is decided by class and JSON equality alone, with
	 * no separate id check.
	 */
	public void addMenuItemPortioned(Context ctx, MenuItemPortioned item, boolean showToast, int quantity) {
		boolean found = false;
		JSONObject object = item.toJSONObject();
		String objectJSON = object.toString();
		for (CartItem cartItem : cartItems) {
			// check if the same item
			if (cartItem.getOrderable().getClass() == MenuItemPortioned.class) {
				// check if it has been modified
				MenuItemPortioned tempInner = (MenuItemPortioned) cartItem.getOrderable();
				if (tempInner.toJSONObject().toString().equals(objectJSON)) {
					found = true;
					for (int i = 0; i < quantity; i++)
						cartItem.incrementQuantity();
					break;
				}
			}
		}
		if (!found) {
			MenuItemPortioned tempItem = new MenuItemPortioned(object, orderType);
			// The rebuilt copy has its menu item references resolved against the restaurant held
			// by the application, as in addSpecial.
			tempItem.fixMenuItemReference(((DalvoVelApplication) context.getApplicationContext()).getRestaurant());
			CartItem cartItem = new CartItem(tempItem);
			for (int i = 0; i < quantity - 1; i++)
				cartItem.incrementQuantity();
			cartItems.add(cartItem);
		}
		if (showToast) {
			String message = ctx.getString(R.string.cart_toast_message, item.displayName());
			message = addOrderTotalToMessage(message);
			if (toast != null)
				toast.cancel();
			toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
			toast.show();
		}
		notifyCallbacks();

		DalvoVelApplication application = (DalvoVelApplication) ctx.getApplicationContext();
		Tracker t = application.getDefaultTracker();
		t.send(new HitBuilders.EventBuilder().setCategory("ecommerce").setAction("add-to-cart").build());
	}

	/**
	 * by may be negative to decrease the count. A result below zero leaves the count unchanged.
	 * Exactly zero keeps the line at quantity zero rather than removing it. Listeners are notified
	 * in all cases.
	 */
	public void changeItemCount(CartItem item, int by) {
		int newCount = item.getQuantity() + by;
		if (newCount == 0) {
			item.setQuantity(0);
		} else if (newCount > 0) {
			item.setQuantity(newCount);
		}
		notifyCallbacks();
	}

	/**
	 * Unlike clearCart, this keeps callbacks and checkout choices and sends no notification.
	 */
	public void removeAllCartItems() {
		cartItems.clear();
	}

	private Toast toast;

	/**
	 * Appends the running total, and for delivery orders also the restaurant minimum when the
	 * total is under it. For example, a total of 12.5 with a minimum of 20 gives "\nYour Order is
	 * $12.50 (min $20.00)."
	 */
	private String addOrderTotalToMessage(String message) {
		double totalPrice = getTotalPriceOfAllItems();
		message += "\nYour Order is $" + String.format("%.2f", totalPrice);

		double minimumDelivery = ((DalvoVelApplication) context.getApplicationContext()).getRestaurant().getSummary().getMinimumDelivery();
		if (minimumDelivery > totalPrice && orderType == RestaurantSummary.OrderType.DELIVERY)
			message += String.format(" (min $%.2f)", minimumDelivery);
		message += ".";
		return message;
	}

	public RestaurantSummary.OrderType getOrderType() {
		return orderType;
	}

	public List<CartItem> getCartItems() {
		return cartItems;
	}

	public CartItem getItem(int i) {
		return cartItems.get(i);
	}

	/**
	 * The Android Pay flag takes precedence over the chosen index. For example, with two valid
	 * cards, index 1 sends the second card's token, while index 3 selects payment type 1 (3 - 2).
	 * For a cash-only restaurant the card list is treated as empty, so the index points straight
	 * into the payment types.
	 */
	private JSONObject generatePaymentCredentialJSON(Context ctx) {
		PaymentCredentials paymentCredentials = new PaymentCredentials();

		if (useAndroidPay) {
			paymentCredentials.setPaymentType("Credit Card");
			paymentCredentials.setStripeToken(stripeToken);
		} else if (getSelectedPaymentMethodIndex() >= 0) {
			List<CreditCard> creditCards;
			if (((DalvoVelApplication) context.getApplicationContext()).getRestaurant().getSummary().isCashOnly()) {
				creditCards = new LinkedList<CreditCard>();
			} else
				creditCards = UserManager.get(ctx).getUser().getValidCreditCards();

			if (getSelectedPaymentMethodIndex() < creditCards.size()) {
				paymentCredentials.setPaymentType("Credit Card");
				paymentCredentials.setToken(creditCards.get(getSelectedPaymentMethodIndex()).getTokenId() + "");
				paymentCredentials.setLastOrderReview(lastOrderReview);
				// Encrypted card data is added only when the saved-card form holds it.
				if (savedCreditCardInfo != null && savedCreditCardInfo.getAdyenEncryptedData() != null)
					paymentCredentials.setAdyenEncryptedData(savedCreditCardInfo.getAdyenEncryptedData());
			} else {
				int idx = getSelectedPaymentMethodIndex() - creditCards.size();
				String pm = ((DalvoVelApplication) context.getApplicationContext()).getRestaurant().getSummary().getPaymentTypes().get(idx);
				if (pm.equalsIgnoreCase("Cash")) {
					paymentCredentials.setPaymentType("Cash");
				} else if (pm.equalsIgnoreCase("PayPal")) {
					// A PayPal choice is sent under the type name "PayPal2", with the token set
					// earlier through setPaypalToken.
					paymentCredentials.setPaymentType("PayPal2");
					paymentCredentials.setToken(getPaypalToken());
				} else if (pm.equalsIgnoreCase("Credit Card")) {
					paymentCredentials.setPaymentType("Credit Card");
					// A new card's details are read from newCreditCardInfo, which the checkout
					// form fills in through getNewCreditCardInfo.
					paymentCredentials.setNameOnCard(newCreditCardInfo.getName());
					paymentCredentials.setCreditCardNumber(newCreditCardInfo.getNumber());
					paymentCredentials.setExpiryMonth(newCreditCardInfo.getExpiryMonthNumeric());
					paymentCredentials.setExpiryYear(newCreditCardInfo.getExpiryYearNumber());
					paymentCredentials.setSaveCard(newCreditCardInfo.isSaveCard());
					paymentCredentials.setStripeToken(newCreditCardInfo.getStripeToken());
					paymentCredentials.setAdyenEncryptedData(newCreditCardInfo.getAdyenEncryptedData());

				}
			}
		}
		return paymentCredentials.toJSONObject();
	}

	public Promotion getSelectedPromotion() {
		return selectedPromotion;
	}

	public void setSelectedPromotion(Promotion selectedPromotion) {
		this.selectedPromotion = selectedPromotion;
	}

	private String getSelectedPromotionType() {
		return getSelectedPromotion() != null ? getSelectedPromotion().getType() : null;
	}

	/**
	 * Builds the order body: analytics client id, restaurant, suburb for delivery, sponsored flag,
	 * payment credentials, optional promotion and coupon, and the lines grouped into three arrays
	 * by exact class. Each array is added only when it is not empty. A JSONException stops
	 * building, and the partly filled object is returned.
	 */
	public JSONObject generateOrderJSON(Context context) {
		JSONObject result = new JSONObject();
		try {
			Tracker defaultTracker = ((DalvoVelApplication) context.getApplicationContext()).getDefaultTracker();
			String clientId = defaultTracker.get("&cid");
			result.put("cid", clientId);

			result.put("restaurantId", ((DalvoVelApplication) this.context.getApplicationContext()).getRestaurant().getSummary().getId());
			if (getOrderType() == RestaurantSummary.OrderType.DELIVERY) {
				// Suburb priority: the new address's suburb, then the saved address's suburb, then
				// the selected index into the restaurant's delivery suburbs, and finally -1 when
				// none applies.
				int suburbId = -1;
				if (isUsingNewAddress() && getNewAddressInfo().getSuburb() != null)
					suburbId = getNewAddressInfo().getSuburb().getId();
				else if (getSelectedAddress() != null)
					suburbId = getSelectedAddress().getSuburbId();
				else if (((DalvoVelApplication) this.context.getApplicationContext()).getRestaurant().getSummary().getDeliverySuburbIds().size() > getSelectedSuburbIndex())
					suburbId = ((DalvoVelApplication) this.context.getApplicationContext()).getRestaurant().getSummary().getDeliverySuburbIds().get(getSelectedSuburbIndex());
				result.put("restaurantSuburbId", suburbId);
			}

			// Sponsored is reported only for a sponsored restaurant and only when this is not a
			// reorder.
			if (((DalvoVelApplication) this.context.getApplicationContext()).getRestaurantSummary().isSponsored() && !isReorder)
				result.put("sponsored", true);
			else
				result.put("sponsored", false);

			result.put("paymentCredentials", generatePaymentCredentialJSON(context));

			if (getSelectedPromotionType() != null)
				result.put("selectedPromotionType", getSelectedPromotionType());

			if (getCouponCode() != null)
				result.put("couponCode", getCouponCode());

			// menuitems
			JSONArray menuItems = new JSONArray();
			JSONArray menuItemsPortioned = new JSONArray();
			JSONArray specials = new JSONArray();

			for (int i = 0; i < getCartItems().size(); i++) {
				CartItem currentItem = getItem(i);
				// Lines reduced to zero by changeItemCount are left out of the order here.
				if (currentItem.getQuantity() <= 0)
					continue;
				final Orderable item = currentItem.getOrderable();
				if (item.getClass() == MenuItemPrice.class) {
					menuItems.put(((MenuItemPrice) item).generateOrderJSON(currentItem.getQuantity()));
				}
				if (item.getClass() == Special.class) {
					specials.put(((Special) item).generateOrderJSON(currentItem.getQuantity()));
				}
				if (item.getClass() == MenuItemPortioned.class) {
					menuItemsPortioned.put(((MenuItemPortioned) item).generateOrderJSON(currentItem.getQuantity()));
				}
			}
			if (menuItems.length() > 0)
				result.put("menuItems", menuItems);
			if (menuItemsPortioned.length() > 0)
				result.put("menuItemsPortioned", menuItemsPortioned);
			if (specials.length() > 0)
				result.put("specials", specials);

			result.put("payDifference", payDifference);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds the detail part: the pickup or delivery time, mobile, comment and address. The time
	 * comes from the delivery list or the collection list according to order type, and the same
	 * selectedTimeIndex is used for both lists. For any other order type the list stays empty.
	 */
	public JSONObject generateOrderDetailJSON(Context context) {
		JSONObject result = new JSONObject();
		try {
			// time
			List<String> restaurantTimes = new LinkedList<>();
			if (getOrderType() == RestaurantSummary.OrderType.DELIVERY)
				restaurantTimes = ((DalvoVelApplication) this.context.getApplicationContext()).getRestaurant().getSummary().getDeliveryTimes();
			else if (getOrderType() == RestaurantSummary.OrderType.PICK_UP)
				restaurantTimes = ((DalvoVelApplication) this.context.getApplicationContext()).getRestaurant().getSummary().getCollectionTimes();
			result.put("time", restaurantTimes.get(getSelectedTimeIndex()));

			// A newly entered mobile wins, then the user's stored mobile, and otherwise an empty
			// string.
			boolean hasOldMobile = !TextUtils.isEmpty(UserManager.get(context).getUser().getMobile());
			boolean hasNewMobile = !TextUtils.isEmpty(getNewMobile());
			String oldMobile = (hasOldMobile ? UserManager.get(context).getUser().getMobile() : "");
			result.put("mobile", (hasNewMobile ? getNewMobile() : oldMobile));

			if (!TextUtils.isEmpty(getComments()))
				result.put("comment", getComments());
			else
				result.put("comment", "");

			// A new address is sent inline with an empty second line. Otherwise the saved
			// address's id is sent, and nothing is sent when neither is set.
			if (isUsingNewAddress()) {
				JSONObject address = new JSONObject();
				address.put("addressOne", getNewAddressInfo().getAddress());
				address.put("addressTwo", "");
				result.put("address", address);
			} else {
				final Address savedAddress = getSelectedAddress();
				if (savedAddress != null) {
					result.put("addressId", savedAddress.getId());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Both parts are built from the current state on every call, so the result reflects the latest
	 * selections.
	 */
	public JSONObject getFullOrder(Context context) {
		JSONObject result = new JSONObject();
		try {
			result.put("order", generateOrderJSON(context));

			JSONObject orderDetail = generateOrderDetailJSON(context);
			result.put("orderDetail", orderDetail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getSelectedTimeIndex() {
		return selectedTimeIndex;
	}

	public void setSelectedTimeIndex(int selectedTimeIndex) {
		this.selectedTimeIndex = selectedTimeIndex;
	}

	public int getSelectedSuburbIndex() {
		return selectedSuburbIndex;
	}

	public void setSelectedSuburbIndex(int selectedSuburbIndex) {
		this.selectedSuburbIndex = selectedSuburbIndex;
	}

	/**
	 * Created on first access so the form can fill it without a null check. clearCart resets it to
	 * null, and the next call creates a fresh empty one.
	 */
	public CreditCardInfo getNewCreditCardInfo() {
		if (newCreditCardInfo == null)
			newCreditCardInfo = new CreditCardInfo();
		return newCreditCardInfo;
	}

	public CreditCardInfo getSavedCreditCardInfo() {
		if (savedCreditCardInfo == null)
			savedCreditCardInfo = new CreditCardInfo();
		return savedCreditCardInfo;
	}

	public NewAddressInfo getNewAddressInfo() {
		if (newAddressInfo == null) {
			newAddressInfo = new NewAddressInfo();
		}
		return newAddressInfo;
	}

	public boolean isUsingNewAddress() {
		return isUsingNewAddress;
	}

	public void setUsingNewAddress(boolean isUsingNewAddress) {
		this.isUsingNewAddress = isUsingNewAddress;
	}

	public Address getSelectedAddress() {
		return selectedAddress;
	}

	public void setSelectedAddress(Address selectedAddress) {
		this.selectedAddress = selectedAddress;
	}

	public String getNewMobile() {
		return newMobile;
	}

	public void setNewMobile(String newMobile) {
		this.newMobile = newMobile;
	}

	public boolean isUseNewCreditCard() {
		return isUsingNewCreditCard;
	}

	public void setUseNewCreditCard(boolean isUsingNewCreditCard) {
		this.isUsingNewCreditCard = isUsingNewCreditCard;
	}

	public int getSelectedPaymentMethodIndex() {
		return selectedPaymentMethodIndex;
	}

	public void setSelectedPaymentMethodIndex(int selectedPaymentMethodIndex) {
		this.selectedPaymentMethodIndex = selectedPaymentMethodIndex;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public String getPaypalToken() {
		return paypalToken;
	}

	public void setPaypalToken(String paypalToken) {
		this.paypalToken = paypalToken;
	}

	public void setIsReorder(Boolean b) {
		isReorder = b;
	}

	public Boolean getReorder() {
		return isReorder;
	}

	public void setStripeToken(String stripeToken) {
		this.stripeToken = stripeToken;
	}

	public void setUseAndroidPay(Boolean useAndroidPay) {
		this.useAndroidPay = useAndroidPay;
	}

	public Boolean getUseAndroidPay() {
		return useAndroidPay;
	}

	public void setPayDifference(Boolean payDifference) {
		this.payDifference = payDifference;
	}

	/**
	 * Stores only the reorder flag, the order type's ordinal and the Android Pay flag, matching
	 * what the JSONObject constructor reads back. It returns null if any put fails.
	 */
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put("reorder", getReorder());
			object.put("orderType", getOrderType().ordinal());
			object.put("androidPay", getUseAndroidPay());

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return object;
	}

	public void setLastOrderReview(OrderReview lastOrderReview) {
		this.lastOrderReview = lastOrderReview;
	}

	public OrderReview getLastOrderReview() {
		return lastOrderReview;
	}
}
