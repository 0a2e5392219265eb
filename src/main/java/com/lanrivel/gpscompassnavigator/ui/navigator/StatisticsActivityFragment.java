/*
 * Supplies the statistics content by inflating content_statistics without attaching it to the
 * container, which the fragment machinery attaches itself.
 */
package com.lanrivel.gpscompassnavigator.ui.navigator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanrivel.gpscompassnavigator.R;

public class StatisticsActivityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_statistics, container, false);
    }
}
