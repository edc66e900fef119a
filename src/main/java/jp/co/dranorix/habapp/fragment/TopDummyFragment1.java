/*
 * Shows one fixed layout and nothing more: the view is inflated in onCreateView, and no listeners,
 * state or data loading are attached to it.
 */
package jp.co.dranorix.habapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.co.dranorix.habapp.R;

public class TopDummyFragment1 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceStates) {
        // With a null parent the inflated root comes back unattached, and the fragment framework
        // adds it to the container itself.
        View view = inflater.inflate(R.layout.fragment_top_dummy1, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
