/*
 * Shows a full-screen audio visualizer that needs the RECORD_AUDIO permission. If the permission
 * is already held, the enable layout is hidden and the visualizer starts at once. Otherwise the
 * enable layout's button asks for the permission through Dexter. On grant, the button shows the
 * view, sends action_enable_visualizer to PlaybackService, and starts the visualizer. A banner ad
 * is loaded in both cases.
 */
package com.tellevik.play.video.music.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.visualizer.VisualizerManager;
import com.tellevik.play.video.music.visualizer.VisualizerView;
import com.google.android.gms.ads.AdView;

public class VisualizerFragment extends Fragment {
    private VisualizerView visualizer;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // May be null if the layout lacks this id; showVisualizer still registers it with
        // VisualizerManager but starts it only when it is non-null.
        visualizer = view.findViewById(R.id.visualizer_full_view);

        // Passes a single permission to hasPermissions, so the result is that permission's grant
        // state.
        if (hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
            showVisualizer();
        } else {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.visualizer_full_view).setVisibility(View.GONE);
            view.findViewById(R.id.btn_enable_visualizer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    view.findViewById(R.id.visualizer_full_view).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
                                    
                                    // The service is told to enable its visualizer only on this
                                    // grant path, not when the permission was already held at
                                    // startup.
                                    final Intent i = new Intent(requireContext(), PlaybackService.class);
                                    i.setAction("action_enable_visualizer");
                                    requireContext().startService(i);

                                    showVisualizer();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    super.onPermissionDenied(response);
                                }
                            }).check();
                }
            });
        }
        loadAd(view);
    }
    
    public void showVisualizer(){
        // The view is handed to the shared VisualizerManager singleton before start is called.
        VisualizerManager.getInstance().setVisualizerView(visualizer);
        if(visualizer != null){
            visualizer.start();
        }
    }
    
    private void loadAd(View view)
    {
        AdView adView = view.findViewById(R.id.adView);
        final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Returns true below API 23, where the permissions are granted at install. Otherwise it
     * returns false at the first permission not granted, so all must be held. With no arguments
     * the loop does not run and the result is true.
     */
    public boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... permissions) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
