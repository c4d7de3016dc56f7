/*
 * Stand-in for the maker's "our apps" (gift) dialog GiftDialog (com.bsoft.core), written from the
 * app's calls. It promotes nothing: it tells that there are no apps to show.
 */
package com.bsoft.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class GiftDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        new GiftDialog().show(fragmentManager, "GiftDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Our apps")
                .setMessage("No apps to show.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
