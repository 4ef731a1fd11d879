package com.evvania.android.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvania.android.view.FadeSquareView;

/**
 * Grid of animated squares, three per row, with enough rows to cover the screen height.
 */
public class FadeLoaderAdapter extends BaseAdapter {

  private Context context;
  private Point screenSize;

  public FadeLoaderAdapter(Context context, Point screenSize) {
    this.context = context;
    this.screenSize = screenSize;
  }

  @Override public int getCount() {
    return squaresForScreenHeight();
  }

  @Override public Object getItem(int position) {
    return null;
  }

  @Override public long getItemId(int position) {
    return 0;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    // A new view is made for each call, so every square runs its own animation.
    FadeSquareView square = new FadeSquareView(context, null);
    square.startAnimating();
    return square;
  }

  /**
   * Get the number of squares needed to fill the screen height, laid out in rows of 3.
   */
  private int squaresForScreenHeight() {
    int squareLength = screenSize.x / 3;
    // get number of rows we need to fill the screen
    int rows = (int) Math.ceil((double) screenSize.y / squareLength);
    return rows * 3;
  }
}
