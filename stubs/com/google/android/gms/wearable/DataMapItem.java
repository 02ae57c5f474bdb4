package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' DataMapItem (play-services-wearable): a data item read as a
 * DataMap (a copy, as the real one is).
 */
public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(new DataMap(dataItem.dataMap));
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
