/*
 * Inflates the Profile tab and turns its two entries into launches of the same Profile activity,
 * which is told the mode to show by the "profile" string extra.
 */
package com.midetro.topup.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.midetro.topup.R;
import com.midetro.topup.screens.Profile;

/**
 * The Profile tab: opens the Profile screen in its profile or password mode.
 */
public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        view.findViewById(R.id.profileEntry).setOnClickListener(v -> openProfile("profile"));
        view.findViewById(R.id.passwordEntry).setOnClickListener(v -> openProfile("password"));
        return view;
    }

    private void openProfile(String mode) {
        // The extra's value, "profile" or "password", is the only thing that differs between the
        // two entries.
        startActivity(new Intent(requireContext(), Profile.class).putExtra("profile", mode));
    }
}
