/*
 * Shows an alert box above a child ThumbnailMenuFragment. It reads an optional gallery key from
 * its arguments or saved state. With that key it fetches ThumbnailGalleryViewModel and
 * ThumbnailMenuViewModel from the activity, under keys built from the gallery key, or as the
 * default instances when there is no key. It then shows the gallery view model's alert and
 * forwards each frame sheet to the menu view model. The alert views are looked up in
 * onViewCreated, which runs before the observers are attached in onActivityCreated.
 */
package com.pelvovel.goldcamera.checkinmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuFragment;
import com.pelvovel.cameraplus.ui.menu.ThumbnailMenuViewModel;
import com.pelvovel.goldcamera.alertbox.AlertBox;
import com.pelvovel.goldcamera.root.R;

public class ThumbnailGalleryFragment extends Fragment {

    /**
     * This name is used both for the arguments and for the saved state. The child menu fragment
     * also receives the key under the literal "key", which is the same string.
     */
    public static final String VIEW_MODEL_KEY_BUNDLE_KEY = "key";
    private View alertBoxView;
    private TextView descriptionTextView;
    private String galleryKey;
    private TextView titleTextView;

    private void showAlert(AlertBox alert) {

        if (alert != null) {
            titleTextView.setText(alert.getTitle());
            titleTextView.setTextColor(alert.getTitleColor());

            // getIdentifier returns 0 for an unknown drawable name, which leaves the title without
            // an icon.
            int drawableResId = titleTextView.getContext().getResources().getIdentifier(
                    alert.getIcon(), "drawable", titleTextView.getContext().getPackageName());
            titleTextView.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
            descriptionTextView.setText(alert.getDescription());
            descriptionTextView.setOnClickListener(v -> alert.onTapped());

            alertBoxView.setVisibility(View.VISIBLE);
        } else {
            alertBoxView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());

        // Without a key, every such fragment in the activity shares one view model. With a key,
        // generateKey gives each gallery its own entry.
        ThumbnailGalleryViewModel galleryViewModel = galleryKey == null ?
                viewModelProvider.get(ThumbnailGalleryViewModel.class) :
                viewModelProvider.get(
                        ThumbnailGalleryViewModel.generateKey(galleryKey),
                        ThumbnailGalleryViewModel.class);
        galleryViewModel.getAlert().observe(getViewLifecycleOwner(), alert -> showAlert(alert));

        ThumbnailMenuViewModel thumbnailMenuViewModel = galleryKey == null ?
                viewModelProvider.get(ThumbnailMenuViewModel.class) :
                viewModelProvider.get(
                        ThumbnailMenuViewModel.generateKey(galleryKey),
                        ThumbnailMenuViewModel.class);

        // Each frame sheet the gallery view model receives is passed on, so the child menu shows
        // whatever was set last.
        galleryViewModel.getFrameSheet().observe(getViewLifecycleOwner(),
                frameSheet -> thumbnailMenuViewModel.updateFrameSheet(frameSheet));

        ThumbnailMenuFragment thumbnailMenuFragment = new ThumbnailMenuFragment();
        if (galleryKey != null) {
            Bundle bundle = new Bundle();
            bundle.putString("key", galleryKey);
            thumbnailMenuFragment.setArguments(bundle);
        }

        // Uses replace rather than add, so the container holds one child menu fragment.
        getChildFragmentManager().beginTransaction().replace(
                R.id.thumbnailMenuFragmentContainer, thumbnailMenuFragment).commit();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Arguments take priority over saved state; both carry the key under the same name.
            savedInstanceState = arguments;
        }

        if (savedInstanceState != null) {
            galleryKey = savedInstanceState.getString(VIEW_MODEL_KEY_BUNDLE_KEY);
        }

        return inflater.inflate(R.layout.fragment_thumbnail_gallery, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept so onCreateView can read the key back from saved state when the fragment has no
        // arguments.
        if (galleryKey != null) {
            outState.putString(VIEW_MODEL_KEY_BUNDLE_KEY, galleryKey);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleTextView = view.findViewById(R.id.alertTitleTextView);
        descriptionTextView = view.findViewById(R.id.alertDescriptionTextView);
        alertBoxView = view.findViewById(R.id.alertBox);
    }
}
