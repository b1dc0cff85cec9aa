package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.util.DalvoVelUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists a user's saved addresses or credit cards; tapping one deletes it through the listener.
 * The list follows the ItemUpdateEvents posted while the dialog is shown.
 */
public class UserSavedItemsDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_EMPTY_MESSAGE = "emptyMessage";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_TYPE = "type";

    public enum ListItemType {
        LIST_ITEM_TYPE_ADDRESS,
        LIST_ITEM_TYPE_CREDIT_CARD
    }

    public interface UserSavedItemsDialogListener {
        void onCreditCardItemDeleteDialogDelete(String itemId);

        void onAddressItemDeleteDialogDelete(String itemId);
    }

    /**
     * A saved item: the text shown and its id, a decimal number as a string.
     */
    public static class Item implements Serializable {
        private final String displayName;
        private final String id;

        public Item(String displayName, String id) {
            this.displayName = displayName;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Posted with the items left after a deletion.
     */
    public static class ItemUpdateEvent {
        private final ArrayList<Item> items;

        public ItemUpdateEvent(ArrayList<Item> items) {
            this.items = items;
        }
    }

    private UserSavedItemsDialogListener mListener;
    private ArrayList<Item> mItems;
    private ArrayAdapter<Item> mAdapter;

    public static UserSavedItemsDialogFragment newInstance(String title, String emptyMessage, ArrayList<Item> items,
                                                           ListItemType type, UserSavedItemsDialogListener listener) {
        UserSavedItemsDialogFragment fragment = new UserSavedItemsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_EMPTY_MESSAGE, emptyMessage);
        args.putSerializable(ARG_ITEMS, items);
        args.putSerializable(ARG_TYPE, type);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mItems = new ArrayList<>((ArrayList<Item>) getArguments().getSerializable(ARG_ITEMS));
        final ListItemType type = (ListItemType) getArguments().getSerializable(ARG_TYPE);

        FrameLayout content = new FrameLayout(getActivity());
        ListView listView = new ListView(getActivity());
        TextView emptyView = new TextView(getActivity());
        int padding = DalvoVelUtils.dpToPx(getActivity(), 24);
        emptyView.setPadding(padding, padding, padding, padding);
        emptyView.setText(getArguments().getString(ARG_EMPTY_MESSAGE));
        content.addView(listView);
        content.addView(emptyView);
        listView.setEmptyView(emptyView);

        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mItems);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener == null) {
                    return;
                }
                String itemId = mAdapter.getItem(position).getId();
                if (type == ListItemType.LIST_ITEM_TYPE_CREDIT_CARD) {
                    mListener.onCreditCardItemDeleteDialogDelete(itemId);
                } else {
                    mListener.onAddressItemDeleteDialogDelete(itemId);
                }
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemUpdateEvent(ItemUpdateEvent event) {
        mAdapter.clear();
        mAdapter.addAll(event.items);
    }
}
