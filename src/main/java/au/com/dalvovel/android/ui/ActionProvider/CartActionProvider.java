/*
 * Action-bar view for a cart menu item. Each time the view is built it reads the cart's total
 * quantity from the application object, shows it as a badge or hides the badge, and flashes the
 * badge when the count rose since the last build. Clicks on the view or its button go to the
 * Callback given to setCallback. The last count is static, so every instance in the process shares
 * it.
 */
package au.com.dalvovel.android.ui.ActionProvider;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;

import com.crashlytics.android.Crashlytics;

public class CartActionProvider extends ActionProvider {


    private final Context mContext;
    public Callback mCallback;
    private LinearLayout mCountContainer;

    public interface Callback {
        void onCartClicked();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateActionView(MenuItem forItem) {
        // Both creation paths build the same view.
        return onCreateActionView();
    }

    public CartActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Count seen at the previous build, shared by all instances; it starts at 0, so the first
     * build with items in the cart flashes.
     */
    private static int sCount;

    @Override
    public View onCreateActionView() {

        // Inflate the action view to be shown on the action bar.
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.action_provider_cart, null);

        mCountContainer = (LinearLayout) view.findViewById(R.id.count_container);
        TextView count = (TextView) view.findViewById(R.id.count);
        ImageButton button = (ImageButton) view.findViewById(R.id.button);

        DalvoVelApplication app = (DalvoVelApplication) mContext.getApplicationContext();
        int shoppingCartCount = app.getShoppingCart().getTotalQuantityOfAllItems();
        if (shoppingCartCount > 0) {
            // Counts 1 to 98 show as digits, and 99 or more show an ellipsis, e.g. 120 shows
            // "...".
            if (shoppingCartCount < 99) {
                count.setText("" + shoppingCartCount);
            } else {
                count.setText("...");
            }
        } else {
            // Zero or negative totals hide the badge with GONE, so it takes no space.
            view.findViewById(R.id.count_container).setVisibility(View.GONE);
        }

        // Only an increase flashes: 2 to 3 flashes, 3 to 1 does not; sCount is stored after the
        // check, so the next build compares against this one.
        if (shoppingCartCount > sCount) {
            flashCountContainer();
        }
        sCount = shoppingCartCount;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked();
            }
        };
        view.setOnClickListener(listener);
        button.setOnClickListener(listener);

        return view;
    }

    private void flashCountContainer() {
        // The layout must give the container a TransitionDrawable background or this cast fails;
        // startTransition(0) jumps to the second layer at once and reverseTransition(750) fades
        // back to the first over 750 ms.
        TransitionDrawable transitionDrawable = (TransitionDrawable) mCountContainer.getBackground();
        transitionDrawable.startTransition(0);
        transitionDrawable.reverseTransition(750);
    }


    @Override
    public boolean onPerformDefaultAction() {
        // Returning true marks the item as handled, so the menu runs no default action; clicks are
        // served by the listeners set on the view.
        return true;
    }

    private void clicked() {
        try {
            // Any exception from the callback, including a NullPointerException when none was set,
            // is logged to Crashlytics and printed instead of reaching the click handler.
            mCallback.onCartClicked();
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
        }
    }
}
