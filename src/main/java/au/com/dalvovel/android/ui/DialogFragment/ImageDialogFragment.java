package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.network.DalvoVelApiClient;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Shows the full image at a URL, such as a menu item's photo.
 */
public class ImageDialogFragment extends DialogFragment {

    private static final String ARG_IMAGE_URL = "imageUrl";

    public static ImageDialogFragment newInstance(String imageUrl) {
        ImageDialogFragment fragment = new ImageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public String getImageUrl() {
        return getArguments().getString(ARG_IMAGE_URL);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        NetworkImageView imageView = new NetworkImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setDefaultImageResId(R.drawable.image_view_placeholder);
        imageView.setImageUrl(getImageUrl(), DalvoVelApiClient.get(getActivity()).getImageLoader());

        return new AlertDialog.Builder(getActivity())
                .setView(imageView)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
