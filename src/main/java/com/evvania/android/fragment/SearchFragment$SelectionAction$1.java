package com.evvania.android.fragment;

import android.os.Parcel;
import android.os.Parcelable;

final class SearchFragment$SelectionAction$1
    implements Parcelable.Creator<SearchFragment.SelectionAction>
{

    @Override
    public SearchFragment.SelectionAction createFromParcel(Parcel parcel)
    {
        // The int read is an ordinal, so reordering the enum constants changes what is restored.
        // An out-of-range value throws.
        return SearchFragment.SelectionAction.values()[parcel.readInt()];
    }

    @Override
    public SearchFragment.SelectionAction[] newArray(int i)
    {
        return new SearchFragment.SelectionAction[i];
    }
}
