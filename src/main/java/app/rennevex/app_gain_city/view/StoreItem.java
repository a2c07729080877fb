/*
 * Immutable value for one locator row; all nine values are fixed in the constructor and only read
 * afterwards.
 */
package app.rennevex.app_gain_city.view;

/**
 * One row of the store locator: a store, or a header row with only a name and empty coordinates.
 * Item types are 0 = section title, 1 = store, 2 = main title, 3 = about section. The highlight
 * flag alternates 0 and 1 for stores and is 2 for headers.
 */
public class StoreItem {

    private String name;
    private String address;
    private String openingTime;
    private String closingTime;
    private String phone;
    /**
     * Kept as the text it was given; nothing here parses or checks it.
     */
    private String latitude;
    private String longitude;
    private int itemType;
    private int highlightFlag;

    /**
     * Seven String parameters run in a row, so swapped arguments such as latitude and longitude
     * still compile; keep call sites in this order.
     */
    public StoreItem(String name, String address, String openingTime, String closingTime, String phone,
                     String latitude, String longitude, int itemType, int highlightFlag) {
        this.name = name;
        this.address = address;
        this.openingTime = openingTime;
        this.closingTime = closingTime;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.itemType = itemType;
        this.highlightFlag = highlightFlag;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getOpeningTime() {
        return openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public String getPhone() {
        return phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * Not range-checked: any int given to the constructor comes back unchanged.
     */
    public int getItemType() {
        return itemType;
    }

    public int getHighlightFlag() {
        return highlightFlag;
    }
}
