/*
 * Checks model round trips and display rules on models built straight from JSON, with no server
 * call. Models written out as JSON or to a Parcel must read back, restaurant summaries must
 * compare correctly for the sort options, and zero prices must display as free. summary() wraps
 * the given fields in a minimal object with id 1 and name R, so each comparison differs only in
 * the fields its case sets.
 */
package au.com.dalvovel.android.model;

import android.os.Parcel;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the models write themselves out and read themselves back, sort and show their prices. */
public class ModelRulesTest extends AppTestCase {

    private static RestaurantSummary summary(String fields) throws Exception {
        return new RestaurantSummary(new JSONObject("{\"id\":1,\"name\":\"R\"," + fields + "}"));
    }

    @Test
    public void whatIsWrittenOutReadsBackWhole() throws Exception {
        Address address = new Address(new JSONObject("{\"id\":3,\"addressOne\":\"1 Main Street\",\"suburbId\":26}"));
        // Only suburbId is checked after the JSON round trip.
        assertEquals(26, new Address(address.toJSONObject()).getSuburbId());

        Promotion promotion = new Promotion(new JSONObject("{\"id\":\"p1\",\"type\":\"percentageOffOverSelected\",\"value\":10}"));
        Parcel parcel = Parcel.obtain();
        promotion.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading; otherwise createFromParcel would
        // start after the written data.
        parcel.setDataPosition(0);
        Promotion copy = Promotion.CREATOR.createFromParcel(parcel);
        assertEquals(10.0, copy.getValue(), 0.001);
        // A set holding one element means the original and its copy are equal and share a hash
        // code.
        assertEquals(1, new HashSet<>(Arrays.asList(promotion, copy)).size());

        // A stored invoice without a time is written back out all the same.
        Invoice invoice = new Invoice(new JSONObject("{\"version\":1,\"restaurant\":{\"id\":1,\"name\":\"Luigi's\"},\"orderType\":0}"));
        assertEquals(0, invoice.toJSONObject().getLong("creationTimeInMillis"));

        PreviousOrderSummary undated = new PreviousOrderSummary(new JSONObject("{\"orderId\":5,\"restaurant\":{\"id\":1},\"items\":[]}"));
        // An order with no time shows an empty string instead of a formatted date.
        assertEquals("", undated.orderTimeString());
    }

    @Test
    public void sortingCountsFractionsAndPutsTheUnratedLast() throws Exception {
        String minimum = app.getString(R.string.sort_by_minimum_delivery);
        RestaurantSummary fifteen = summary("\"minDelivery\":15.0");
        RestaurantSummary fifteenAndAHalf = summary("\"minDelivery\":15.5");
        // 15.0 must sort before 15.5 under minimum delivery, so the comparison keeps the fraction
        // instead of truncating both values to 15.
        assertTrue(fifteen.compare(fifteenAndAHalf, minimum, RestaurantSummary.OrderType.DELIVERY, app) < 0);

        String ratings = app.getString(R.string.sort_by_ratings);
        RestaurantSummary rated = summary("\"starRatingAverage\":4.0");
        RestaurantSummary unrated = summary("\"reviewsCount\":0");
        // The rated summary sorts first from either side, so an unrated one stays last whichever
        // object receives the call.
        assertTrue(rated.compare(unrated, ratings, RestaurantSummary.OrderType.DELIVERY, app) < 0);
        assertTrue(unrated.compare(rated, ratings, RestaurantSummary.OrderType.DELIVERY, app) > 0);

        // Ties go to the order factor, fractions included.
        RestaurantSummary first = summary("\"deliveryOrderFactor\":0.2");
        RestaurantSummary second = summary("\"deliveryOrderFactor\":0.6");
        // Neither summary sets minDelivery, so the minimum-delivery comparison ties and 0.2 must
        // sort ahead of 0.6.
        assertTrue(first.compare(second, minimum, RestaurantSummary.OrderType.DELIVERY, app) < 0);
    }

    @Test
    public void freeChoicesShowAsFree() throws Exception {
        MenuItemPriceAdjustment noPrice = new MenuItemPriceAdjustment(new JSONObject("{\"id\":1,\"name\":\"Extra sauce\"}"), true);
        // An adjustment whose JSON has no price shows as $0.00.
        assertEquals("$0.00", noPrice.displayPriceString());

        MenuItemPrice free = new MenuItemPrice(new JSONObject("{\"id\":2,\"price\":0}"), RestaurantSummary.OrderType.DELIVERY);
        MenuItemPortioned halves = new MenuItemPortioned("half", "Pizza", Arrays.asList(free, free), RestaurantSummary.OrderType.DELIVERY, "SUM_OF_HALVES");
        // A half-and-half item whose halves both cost 0 is shown without a trailing +.
        assertFalse(halves.displayPriceString().endsWith("+"));
    }
}
