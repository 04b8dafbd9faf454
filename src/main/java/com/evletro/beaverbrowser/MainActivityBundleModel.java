/*
 * A Parcelable pair of label and value strings. writeToParcel writes the label and then the value,
 * and the Parcel constructor reads them back in that same order, so the two must stay matched.
 */
package com.evletro.beaverbrowser;

import android.os.Parcel;
import android.os.Parcelable;

public class MainActivityBundleModel implements Parcelable {
    private String label;
    private String value;

    public MainActivityBundleModel(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public MainActivityBundleModel(Parcel in) {
        this.label = in.readString();
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.value);
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances; newArray returns an array
     * of nulls.
     */
    public static final Parcelable.Creator<MainActivityBundleModel> CREATOR = new Parcelable.Creator<MainActivityBundleModel>() {
        @Override
        public MainActivityBundleModel createFromParcel(Parcel in) {
            return new MainActivityBundleModel(in);
        }

        @Override
        public MainActivityBundleModel[] newArray(int size) {
            return new MainActivityBundleModel[size];
        }
    };
}
