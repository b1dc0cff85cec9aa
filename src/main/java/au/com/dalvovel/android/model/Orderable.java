/*
 * Contract for an ordered thing's name, description and price.
 */
package au.com.dalvovel.android.model;

public interface Orderable {
    String orderableName();

    String orderableDescription();

    double orderablePrice();
}
