/*
 * Fills a disabled grid with FadeSquareView cells from a FadeLoaderAdapter sized to the screen, to
 * serve as a loading animation. startAnimating and stopAnimating find the grid through rootView,
 * so they need onCreateView to have run. They only reach the cells currently attached as children
 * and cast each one to FadeSquareView.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.evvania.android.R;
import com.evvania.android.adapter.FadeLoaderAdapter;
import com.evvania.android.view.FadeSquareView;

public class FadeLoaderFragment extends Fragment {
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fade_loader, container,
                false);


        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        gridview.setAdapter(new FadeLoaderAdapter(getActivity(), screenSize()));

        // Disabling the grid and hiding its scrollbar keeps it a static decoration that ignores
        // touches.
        gridview.setEnabled(false);
        gridview.setVerticalScrollBarEnabled(false);

        return rootView;
    }

    public void startAnimating() {

        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        for (int i = 0; i < gridview.getChildCount(); i++) {
            ((FadeSquareView)gridview.getChildAt(i)).startAnimating();
        }
    }

    public void stopAnimating() {
        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        for (int i = 0; i < gridview.getChildCount(); i++) {
            ((FadeSquareView)gridview.getChildAt(i)).stopAnimating();
        }
    }

    /**
     * Gets the display size in pixels from the activity's default display, so the adapter can size
     * cells to fill the screen.
     */
    private Point screenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point result = new Point();
        display.getSize(result);
        return result;
    }
}
