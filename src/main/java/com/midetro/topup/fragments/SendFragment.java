package com.midetro.topup.fragments;

import androidx.fragment.app.Fragment;

/**
 * The Menu tab. Nothing says yet what it shows, so it is empty.
 */
public class SendFragment extends Fragment {
}
