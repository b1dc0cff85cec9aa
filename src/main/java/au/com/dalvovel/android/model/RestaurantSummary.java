/*
 * Holds one restaurant's listing data, read once from a JSON object by the main constructor and
 * afterwards changed only through setId or through the lists the getters hand out.
 * isClosedForOrderType and isPreorderForOrderType derive availability from the service, closed and
 * order-for-later flags. openState, cellForRestaurantSummary and compare all build on those two
 * helpers. cellForRestaurantSummary fills a list row view from these fields. compare orders two
 * summaries: open state first, then the chosen sort option, then a per-order-type factor. The list
 * getters return the instance's own lists, so edits through them change this summary.
 */
package au.com.dalvovel.android.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.LocationManager;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantSummary {

	/**
	 * NONE means no order type is chosen: the open and pre-order helpers then return false,
	 * orderTypeName returns an empty string, and the row view judges availability across both
	 * services.
	 */
	public enum OrderType {
		DELIVERY,
		PICK_UP,
		NONE
	}

	/**
	 * JSON keys read by the JSON constructor; the keys "minimumDelivery" and "menulogUrl" are
	 * written inline there instead.
	 */
	private static final String ID_FIELD = "id";
	private static final String NAME_FIELD = "name";
	private static final String ADDRESS_FIELD = "address";
	private static final String IMAGE_URL_FIELD = "imageUrl";
	private static final String STAR_RATING_AVERAGE_FIELD = "starRatingAverage";
	private static final String REVIEWS_COUNT_FIELD = "reviewsCount";
	private static final String MINIMUM_DELIVERY_FIELD = "minDelivery";
	private static final String DELIVERY_FEE_FIELD = "deliveryFee";
	private static final String LATITUDE_FIELD = "latitude";
	private static final String LONGITUDE_FIELD = "longitude";
	private static final String HAS_COLLECTION_FIELD = "hasCollection";
	private static final String COLLECTION_IS_CLOSED_FIELD = "collectionIsClosed";
	private static final String HAS_DELIVERY_FIELD = "hasDelivery";
	private static final String DELIVERY_IS_CLOSED_FIELD = "deliveryIsClosed";
	private static final String IS_CASH_ONLY_FIELD = "isCashOnly";
	private static final String IS_NEW_FIELD = "isNew";
	private static final String HAS_PROMOTIONS_FIELD = "hasPromotions";
	private static final String IS_SPONSORED_FIELD = "sponsored";
	private static final String CUISINES_FIELD = "cuisines";
	private static final String PROMOTIONS_FIELD = "promotions";
	private static final String COLLECTION_TIMES_FIELD = "collectionTimes";
	private static final String COLLECTION_OPENING_TIMES_FIELD = "collectionOpeningTimes";
	private static final String DELIVERY_TIMES_FIELD = "deliveryTimes";
	private static final String DELIVERY_OPENING_TIMES_FIELD = "deliveryOpeningTimes";
	private static final String DELIVERY_SUBURB_IDS_FIELD = "deliverySuburbIds";
	private static final String COLLECTION_ORDER_FOR_LATER_FIELD = "collectionOrderForLater";
	private static final String DELIVERY_ORDER_FOR_LATER_FIELD = "deliveryOrderForLater";
	private static final String COLLECTION_ORDER_FACTOR = "collectionOrderFactor";
	private static final String DELIVERY_ORDER_FACTOR = "deliveryOrderFactor";
	private static final String PAYMENT_METHODS_FIELDS = "paymentMethods";
	private static final String PAYMENT_METHOD_STATUS = "paymentMethodStatus";
	private static final String ANNOUNCEMENT_FIELD = "announcement";

	/**
	 * Sole basis of equals and hashCode, so two summaries with the same id count as the same
	 * restaurant whatever their other fields.
	 */
	private int id;

	private String name;

	private Address address;

	private String imageUrl;

	/**
	 * A non-empty value switches the row view to the alternative layout, drops the announcement
	 * and stops view reuse.
	 */
	private String menulogUrl;

	/**
	 * NaN when the key is missing, because optDouble is called without a fallback; compare's
	 * rating sort relies on how NaN is ordered.
	 */
	private double starRatingAverage;

	private int reviewsCount;

	/**
	 * Read from one of two keys, chosen by the constructor's fullMinimumDelivery flag; 0 when that
	 * key is absent.
	 */
	private double minimumDelivery;

	private double deliveryFee;

	private List<String> cuisines = new ArrayList<String>();

	private boolean isCashOnly;

	private ArrayList<Promotion> promotions = new ArrayList<Promotion>();

	/**
	 * latitude and longitude are NaN when missing; the distance sort feeds them to Location
	 * unchanged.
	 */
	private double latitude;

	private double longitude;

	private boolean hasCollection;

	private boolean collectionIsClosed;

	/**
	 * Kept in server order; getEarliestPreorderTime returns the first entry as the earliest pickup
	 * time.
	 */
	private List<String> collectionTimes = new ArrayList<String>();

	private List<String> collectionOpeningTimes = new ArrayList<String>();

	private boolean hasDelivery;

	private boolean deliveryIsClosed;

	private List<String> deliveryTimes = new ArrayList<String>();

	private List<Integer> deliverySuburbIds = new ArrayList<Integer>();

	private List<String> deliveryOpeningTimes = new ArrayList<String>();

	private boolean isNew;

	private boolean hasPromotions;

	private String announcement;

	private boolean isSponsored;

	/**
	 * Payment method names in server order, except that any "Cash" entries are removed and a
	 * single "Cash" is appended last.
	 */
	private List<String> paymentTypes = new ArrayList<String>();

	/**
	 * Null when the server sent a JSON null, otherwise the text received, or "" when the key is
	 * absent.
	 */
	private String paymentMethodsStatus;

	private boolean collectionOrderForLater;

	private boolean deliveryOrderForLater;

	/**
	 * Tie-breakers for compare, ascending, used only when open state and the sort option give
	 * equal results; 0 when absent.
	 */
	private double deliveryOrderFactor;

	private double collectionOrderFactor;

	/**
	 * True when there is at least one review, except for exactly one review averaging 1.0. For
	 * example, 1 review at 1.0 gives false, while 1 at 4.0 or 2 at 1.0 give true.
	 */
	public boolean hasReviews() {
		return reviewsCount > 0 && !(reviewsCount == 1 && starRatingAverage == 1.0);
	}

	/**
	 * Closed only when the service is flagged closed and does not take orders for later. So closed
	 * with order-for-later counts as open here and shows up in isPreorderForOrderType instead.
	 * Null and NONE give false.
	 */
	public boolean isClosedForOrderType(OrderType type) {
		boolean isClosedForOrderType = false;
		if (type == null) {
			return isClosedForOrderType;
		}

		switch (type) {
		case DELIVERY:
			isClosedForOrderType = deliveryIsClosed && !deliveryOrderForLater;
			break;
		case PICK_UP:
			isClosedForOrderType = collectionIsClosed && !collectionOrderForLater;
			break;
		default:
			break;
		}
		return isClosedForOrderType;
	}

	/**
	 * True when the service exists and takes orders for later, whatever its closed flag; null and
	 * NONE give false.
	 */
	public boolean isPreorderForOrderType(OrderType type) {
		boolean isPreorderForOrderType = false;
		if (type == null) {
			return isPreorderForOrderType;
		}

		switch (type) {
		case DELIVERY:
			isPreorderForOrderType = hasDelivery && deliveryOrderForLater;
			break;
		case PICK_UP:
			isPreorderForOrderType = hasCollection && collectionOrderForLater;
			break;
		default:
			break;
		}
		return isPreorderForOrderType;
	}

	/**
	 * Display label for a type; NONE gives "". Unlike the helpers above, a null type is not
	 * guarded, so the switch throws NullPointerException.
	 */
	public static String orderTypeName(OrderType type) {
		switch (type) {
		case DELIVERY:
			return "Delivery";
		case PICK_UP:
			return "Pick Up";
		default:
			return "";
		}
	}

	/**
	 * Joins the cuisines with ", " and no trailing separator, so ["Thai", "Indian"] gives "Thai,
	 * Indian"; an empty list gives "".
	 */
	public String getCuisinesDescription() {
		String cuisinesDescription = "";

		for (int i = 0; i < cuisines.size(); i++) {
			cuisinesDescription += cuisines.get(i);
			if (i != cuisines.size() - 1) {
				cuisinesDescription += ", ";
			}
		}

		return cuisinesDescription;
	}

	/**
	 * Sets only the name: id is 0, numbers and flags keep their defaults, and every list is empty.
	 */
	public RestaurantSummary(String name) {
		this.name = name;
	}

	/**
	 * Reads every field with opt calls, so missing keys never throw. Integers and booleans default
	 * to 0 and false, and the strings listed with a fallback default to "". Each array is copied
	 * element by element, and an element whose getter throws is logged and skipped, so a list can
	 * be shorter than its JSON array.
	 */
	public RestaurantSummary(JSONObject json, boolean fullMinimumDelivery) {
		id = json.optInt(ID_FIELD);
		name = json.optString(NAME_FIELD, "");
		imageUrl = json.optString(IMAGE_URL_FIELD, "");

		JSONObject addressJSON = json.optJSONObject(ADDRESS_FIELD);
		if (addressJSON != null) {
			address = new Address(addressJSON);
		}

		starRatingAverage = json.optDouble(STAR_RATING_AVERAGE_FIELD);
		reviewsCount = json.optInt(REVIEWS_COUNT_FIELD);
		// With fullMinimumDelivery true the key is "minimumDelivery", otherwise "minDelivery";
		// both fall back to 0.
		minimumDelivery = json.optDouble(fullMinimumDelivery ? "minimumDelivery"
				: MINIMUM_DELIVERY_FIELD, 0);
		deliveryFee = json.optDouble(DELIVERY_FEE_FIELD, 0);

		paymentMethodsStatus = json.optString(PAYMENT_METHOD_STATUS, "");
		// Android's optString turns an explicit JSON null into the text "null", so it is mapped
		// back to a real null here.
		if (paymentMethodsStatus.equals("null")) {
			paymentMethodsStatus = null;
		}

		JSONArray cuisinesJSONArray = json.optJSONArray(CUISINES_FIELD);
		if (cuisinesJSONArray != null) {
			for (int i = 0; i < cuisinesJSONArray.length(); i++) {
				String cuisine;
				try {
					cuisine = cuisinesJSONArray.getString(i);
					cuisines.add(cuisine);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// "Cash" is matched without regard to case and held back so it can be added once at the
		// end. For example, ["cash", "Credit Card", "Cash"] becomes ["Credit Card", "Cash"].
		boolean acceptsCash = false;
		JSONArray otherPaymentMethods = json.optJSONArray(PAYMENT_METHODS_FIELDS);
		if (otherPaymentMethods != null) {
			for (int i = 0; i < otherPaymentMethods.length(); i++) {
				String paymentMethod = otherPaymentMethods.optString(i, "");
				if (paymentMethod.equalsIgnoreCase("Cash")) {
					acceptsCash = true;
				} else {
					paymentTypes.add(paymentMethod);
				}
			}
		}	
		if (acceptsCash) {
			paymentTypes.add("Cash");
		}

		// Read from its own key, independently of whether "Cash" appeared among the payment
		// methods.
		isCashOnly = json.optBoolean(IS_CASH_ONLY_FIELD);

		JSONArray promotionsJSONArray = json.optJSONArray(PROMOTIONS_FIELD);
		if (promotionsJSONArray != null) {
			for (int i = 0; i < promotionsJSONArray.length(); i++) {
				Promotion promotion;
				try {
					// An entry that is not a JSON object makes getJSONObject throw, so that
					// promotion is skipped.
					promotion = new Promotion(promotionsJSONArray.getJSONObject(i));
					promotions.add(promotion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		latitude = json.optDouble(LATITUDE_FIELD);
		longitude = json.optDouble(LONGITUDE_FIELD);
		hasCollection = json.optBoolean(HAS_COLLECTION_FIELD);
		collectionIsClosed = json.optBoolean(COLLECTION_IS_CLOSED_FIELD);
		collectionOrderForLater = json.optBoolean(COLLECTION_ORDER_FOR_LATER_FIELD);

		JSONArray collectionTimesJSONArray = json.optJSONArray(COLLECTION_TIMES_FIELD);
		if (collectionTimesJSONArray != null) {
			for (int i = 0; i < collectionTimesJSONArray.length(); i++) {
				String collectionTime;
				try {
					collectionTime = collectionTimesJSONArray.getString(i);
					collectionTimes.add(collectionTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		JSONArray collectionOpeningTimesJSONArray = json
				.optJSONArray(COLLECTION_OPENING_TIMES_FIELD);
		if (collectionOpeningTimesJSONArray != null) {
			for (int i = 0; i < collectionOpeningTimesJSONArray.length(); i++) {
				String collectionOpeningTime;
				try {
					collectionOpeningTime = collectionOpeningTimesJSONArray.getString(i);
					collectionOpeningTimes.add(collectionOpeningTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		hasDelivery = json.optBoolean(HAS_DELIVERY_FIELD);
		deliveryIsClosed = json.optBoolean(DELIVERY_IS_CLOSED_FIELD);
		deliveryOrderForLater = json.optBoolean(DELIVERY_ORDER_FOR_LATER_FIELD);

		JSONArray deliveryTimesJSONArray = json.optJSONArray(DELIVERY_TIMES_FIELD);
		if (deliveryTimesJSONArray != null) {
			for (int i = 0; i < deliveryTimesJSONArray.length(); i++) {
				String deliveryTime;
				try {
					deliveryTime = deliveryTimesJSONArray.getString(i);
					deliveryTimes.add(deliveryTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		JSONArray deliverySuburbIdsJSONArray = json.optJSONArray(DELIVERY_SUBURB_IDS_FIELD);
		if (deliverySuburbIdsJSONArray != null) {
			for (int i = 0; i < deliverySuburbIdsJSONArray.length(); i++) {
				int deliverySuburbId;
				try {
					// An entry getInt cannot turn into a number is logged and left out of the
					// suburb ids.
					deliverySuburbId = deliverySuburbIdsJSONArray.getInt(i);
					deliverySuburbIds.add(deliverySuburbId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		JSONArray deliveryOpeningTimesJSONArray = json.optJSONArray(DELIVERY_OPENING_TIMES_FIELD);
		if (deliveryOpeningTimesJSONArray != null) {
			for (int i = 0; i < deliveryOpeningTimesJSONArray.length(); i++) {
				String deliveryOpeningTime;
				try {
					deliveryOpeningTime = deliveryOpeningTimesJSONArray.getString(i);
					deliveryOpeningTimes.add(deliveryOpeningTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		isNew = json.optBoolean(IS_NEW_FIELD);
		hasPromotions = json.optBoolean(HAS_PROMOTIONS_FIELD);
		announcement = json.optString(ANNOUNCEMENT_FIELD, "");
		isSponsored = json.optBoolean(IS_SPONSORED_FIELD);
		// No fallback is given, so a missing key yields "" and the restaurant uses the regular row
		// layout.
		menulogUrl = json.optString("menulogUrl");
		deliveryOrderFactor = json.optDouble(DELIVERY_ORDER_FACTOR, 0);
		collectionOrderFactor = json.optDouble(COLLECTION_ORDER_FACTOR, 0);
	}

	/**
	 * Uses the "minDelivery" key for the minimum delivery amount.
	 */
	public RestaurantSummary(JSONObject json) {
		this(json, false);
	}

	/**
	 * First collection or delivery time for the given type. Returns "" when that list is empty or
	 * the type is NONE or null.
	 */
	public String getEarliestPreorderTime(OrderType type) {
		if (type == OrderType.DELIVERY) {
			if (deliveryTimes.size() > 0)
				return deliveryTimes.get(0);
		} else if (type == OrderType.PICK_UP) {
			if (collectionTimes.size() > 0)
				return collectionTimes.get(0);
		}
		return "";
	}

	/**
	 * Draws the row with no sort text and OrderType.NONE, so availability is judged across both
	 * services and no pre-order tag shows.
	 */
	public View cellForRestaurantSummary(Context context, View convertView) {
		return cellForRestaurantSummary(context, convertView, null, OrderType.NONE);
	}

	public View cellForRestaurantSummary(Context context, View convertView, String sortInfo,
			OrderType type) {

		boolean isMenulogOnly = menulogUrl != null && menulogUrl.length() > 0;

		if (!isMenulogOnly) {
			// A recycled view is reused only when tagged "restaurantCell", so a row built from the
			// other layout is never filled as a regular row.
			if ((convertView == null || !"restaurantCell".equals(convertView.getTag()))) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				convertView = layoutInflater.inflate(R.layout.list_item_restaurant, null);
			}
			convertView.setTag("restaurantCell");
		} else {
			// This layout is inflated on every call and never reused; its distinct tag keeps the
			// regular branch from taking it.
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.list_item_menulog_only_restaurant_blend,
					null);
			convertView.setTag("menulogOnlyRestaurantBlendCell");
		}

		// The placeholder shows until the full image URL, built by the API client, has loaded
		// through its image loader.
		NetworkImageView restaurantNetworkImageView = (NetworkImageView) convertView
				.findViewById(R.id.list_item_restaurant_image_view_restaurant);
		restaurantNetworkImageView.setDefaultImageResId(R.drawable.image_view_placeholder);
		restaurantNetworkImageView.setImageUrl(DalvoVelApiClient.get(context).getFullImageURL(
				getImageUrl()), DalvoVelApiClient.get(context).getImageLoader());

		View newLabel = convertView.findViewById(R.id.new_label);
		newLabel.setVisibility(View.GONE);
		// The label is hidden first so a recycled row from a new restaurant does not keep it for
		// an old one.
		if (isNew()) {
			newLabel.setVisibility(View.VISIBLE);
		}

		TextView restaurantTextView = (TextView) convertView
				.findViewById(R.id.list_item_restaurant_text_view_name);
		restaurantTextView.setText(getName());

		// The announcement view is looked up only in the regular layout. An empty value or the
		// literal "null" hides it, so a recycled row never shows an earlier restaurant's text.
		if (!isMenulogOnly) {
			TextView announcementTextView = (TextView) convertView
					.findViewById(R.id.announcement_label);
			if (TextUtils.isEmpty(announcement) || "null".equals(announcement)) {
				announcementTextView.setVisibility(View.GONE);
			} else {
				announcementTextView.setVisibility(View.VISIBLE);
				announcementTextView.setText(announcement);
			}
		}

		ImageView starImageView = (ImageView) convertView
				.findViewById(R.id.list_item_restaurant_image_view_stars);
		TextView reviewsTextView = (TextView) convertView
				.findViewById(R.id.list_item_restaurant_text_view_reviews_count);
		if (hasReviews()) {
			starImageView.setVisibility(View.VISIBLE);
			starImageView.setImageResource(DalvoVelUtils.getStarImageIDWithRating(getStarRatingAverage()));
			reviewsTextView.setText("(" + getReviewsCount() + ")");
		} else {
			starImageView.setVisibility(View.GONE);
			reviewsTextView.setText(context.getResources().getString(R.string.no_reviews));
		}

		TextView cuisinesTextView = (TextView) convertView
				.findViewById(R.id.list_item_restaurant_text_view_cuisines);
		cuisinesTextView.setText(getCuisinesDescription());

		TextView sortInfoTextView = (TextView) convertView
				.findViewById(R.id.list_item_restaurant_text_view_sort_info);
		sortInfoTextView.setText(sortInfo);

		boolean restaurantIsUnAvailable = false;
		boolean restaurantCanPreorder = false;
		// With NONE the row is unavailable only when both closed flags are set and neither service
		// can pre-order, and the pre-order tag stays hidden. A null type takes the other branch,
		// where both helpers give false.
		if (type == OrderType.NONE) {
			restaurantIsUnAvailable = isCollectionIsClosed() && isDeliveryIsClosed()
					&& !isPreorderForOrderType(OrderType.PICK_UP)
					&& !isPreorderForOrderType(OrderType.DELIVERY);
		} else {
			restaurantIsUnAvailable = isClosedForOrderType(type);
			// Pre-order shows only for an available restaurant, so at most one of the unavailable
			// and pre-order tags is visible.
			restaurantCanPreorder = !restaurantIsUnAvailable && isPreorderForOrderType(type);
		}

		View unavailableTagView = convertView
				.findViewById(R.id.list_item_restaurant_unavailable_tag);
		unavailableTagView.setVisibility(restaurantIsUnAvailable ? View.VISIBLE : View.GONE);

		View canPreorderTagView = convertView
				.findViewById(R.id.list_item_restaurant_preorder_tag);
		canPreorderTagView.setVisibility(restaurantCanPreorder ? View.VISIBLE : View.GONE);

		View cashOnlyTagView = convertView
				.findViewById(R.id.list_item_restaurant_cash_only_tag);
		// The cash-only, deals and sponsored tags show only while the restaurant is available; an
		// unavailable row shows just its unavailable tag.
		cashOnlyTagView.setVisibility((!restaurantIsUnAvailable && isCashOnly()) ? View.VISIBLE
				: View.GONE);

		View hasDealsTagView = convertView
				.findViewById(R.id.list_item_restaurant_has_deals_tag);
		hasDealsTagView.setVisibility((!restaurantIsUnAvailable && hasPromotions()) ? View.VISIBLE
				: View.GONE);

		View sponsoredTagView = convertView
				.findViewById(R.id.list_item_restaurant_sponsored_tag);
		sponsoredTagView.setVisibility((!restaurantIsUnAvailable && isSponsored()) ? View.VISIBLE
				: View.GONE);

		return convertView;
	}

	/**
	 * Two summaries of the same restaurant are equal, so a repeated search result is recognised.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof RestaurantSummary && ((RestaurantSummary) o).getId() == getId();
	}

	/**
	 * Returns the id so that equal summaries, which share an id, always share a hash.
	 */
	@Override
	public int hashCode() {
		return getId();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public Address getAddress() {
		return address;
	}

	public double getStarRatingAverage() {
		return starRatingAverage;
	}

	public int getReviewsCount() {
		return reviewsCount;
	}

	public double getMinimumDelivery() {
		return minimumDelivery;
	}

	public double getDeliveryFee() {
		return deliveryFee;
	}

	public List<String> getCuisines() {
		return cuisines;
	}

	public boolean isCashOnly() {
		return isCashOnly;
	}

	public ArrayList<Promotion> getPromotions() {
		return promotions;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean hasCollection() {
		return hasCollection;
	}

	public boolean isCollectionIsClosed() {
		return collectionIsClosed;
	}

	public List<String> getCollectionTimes() {
		return collectionTimes;
	}

	public List<String> getCollectionOpeningTimes() {
		return collectionOpeningTimes;
	}

	public boolean hasDelivery() {
		return hasDelivery;
	}

	public boolean isDeliveryIsClosed() {
		return deliveryIsClosed;
	}

	public List<String> getDeliveryTimes() {
		return deliveryTimes;
	}

	public List<Integer> getDeliverySuburbIds() {
		return deliverySuburbIds;
	}

	public List<String> getDeliveryOpeningTimes() {
		return deliveryOpeningTimes;
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean hasPromotions() {
		return hasPromotions;
	}

	public boolean isSponsored() {
		return isSponsored;
	}

	public List<String> getPaymentTypes() {
		return paymentTypes;
	}

	public String getPaymentMethodsStatus() {
		return paymentMethodsStatus;
	}

	/**
	 * Looks for a "Credit Card" entry, ignoring case, and stops at the first match; an empty
	 * payment list gives false.
	 */
	public boolean acceptCreditCard() {
		boolean acceptCreditCard = false;
		for (String paymentType : getPaymentTypes()) {
			if (paymentType.equalsIgnoreCase("Credit Card")) {
				acceptCreditCard = true;
				break;
			}
		}
		return acceptCreditCard;
	}

	public String getMenulogUrl() {
		return menulogUrl;
	}

	public double getDeliveryOrderFactor() { return deliveryOrderFactor; }

	public double getCollectionOrderFactor() { return collectionOrderFactor; }

	/**
	 * Ranks availability as a sort key: -1 when open, 0 when only pre-order is possible, 1 when
	 * closed. Null and NONE always give -1.
	 */
	public int openState(OrderType type) {
		if (isClosedForOrderType(type)) {
			return 1;
		}
		if (isPreorderForOrderType(type)) {
			return 0;
		}
		return -1;
	}

	/**
	 * Returns a negative value when this summary should be listed before rhs. Open restaurants
	 * come first, then pre-order, then closed, before the sort option is consulted.
	 */
	public int compare(RestaurantSummary rhs, String sortOption, OrderType orderType, Context context) {
		// For example, open (-1) against closed (1) gives -2, so the open one comes first; equal
		// states give 0 and fall through.
		int compareResult = this.openState(orderType) - rhs.openState(orderType);

		if (compareResult != 0) {
			return compareResult;
		}

		// The sort option is matched against localized resource strings, so an option that matches
		// none of them leaves the result at 0 and only the factor decides.
		if (sortOption.equals(context.getString(R.string.sort_by_ratings))) {
			double rhsRatingAverage = rhs.getStarRatingAverage();
			// Negated ratings put the higher rating first, e.g. this 4.2 and rhs 4.5 give a
			// positive result. An unrated restaurant (NaN) compares above every number, so it goes
			// last.
			compareResult = Double.compare(-getStarRatingAverage(), -rhsRatingAverage);
		} else if (sortOption.equals(context.getString(R.string.sort_by_minimum_delivery))) {
			// Fractions count, e.g. 15.0 comes before 15.5; only equal amounts fall through to the
			// order factor.
			compareResult = Double.compare(getMinimumDelivery(), rhs.getMinimumDelivery());
		} else if (sortOption.equals(context.getString(R.string.sort_by_delivery_fee))) {
			compareResult = Double.compare(getDeliveryFee(), rhs.getDeliveryFee());
		} else if (sortOption.equals(context.getString(R.string.sort_by_distance))) {
			Location currentLocation = LocationManager.get(context).getCurrentLocation();
			// Without a current location the distance sort gives 0, so the tie-breaker factor
			// alone orders the two restaurants.
			if (currentLocation != null) {
				Location from = new Location(currentLocation);
				from.setLatitude(this.getLatitude());
				from.setLongitude(this.getLongitude());

				Location to = new Location(currentLocation);
				to.setLatitude(rhs.getLatitude());
				to.setLongitude(rhs.getLongitude());

				// distanceTo returns metres. The copies of the current location only take over its
				// other fields; the coordinates are replaced.
				compareResult = Float.compare(currentLocation.distanceTo(from), currentLocation.distanceTo(to));
			}
		} else if (sortOption.equals(context.getString(R.string.sort_by_new))) {
			// New restaurants come first. When both are new or both are not, the result stays 0;
			// the deals branch below works the same way with promotions.
			if (isNew() && !rhs.isNew()) {
				compareResult = -1;
			} else if (!isNew() && rhs.isNew()) {
				compareResult = 1;
			}
		} else if (sortOption.equals(context.getString(R.string.sort_by_deals))) {
			if (hasPromotions() && !rhs.hasPromotions()) {
				compareResult = -1;
			} else if (!hasPromotions() && rhs.hasPromotions()) {
				compareResult = 1;
			}
		}

		// Only a tie on open state and on the sort option reaches the order factors.
		if (compareResult != 0) {
			return compareResult;
		}
		// DELIVERY breaks ties on the delivery factor. PICK_UP, NONE and null all use the
		// collection factor.
		if (orderType == OrderType.DELIVERY) {
			return Double.compare(getDeliveryOrderFactor(), rhs.getDeliveryOrderFactor());
		} else {
			return Double.compare(getCollectionOrderFactor(), rhs.getCollectionOrderFactor());
		}
	}
}
