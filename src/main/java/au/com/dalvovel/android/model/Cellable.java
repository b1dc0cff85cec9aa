/*
 * Contract for anything shown as a menu row: display text, price and image, optional child rows,
 * dietary flags and an editable price.
 */
package au.com.dalvovel.android.model;

import java.util.List;

public interface Cellable {

    String displayName();
    String displayDescription();
    String displayPriceString();
    String displayImageURL();

    List<? extends Cellable> children();
    boolean hasOptions();

    boolean isVegetarian();
    boolean isChilli();
    boolean isGlutenFree();
    boolean isSignatureDish();
    boolean isPopular();

    MenuItemPrice getEditableItemPrice();
}
