/*
 * Gson target for the membership info response: each field is filled from the JSON key named in
 * its annotation, and keys absent from the response leave the field null. Point counts and the
 * expiry date are held as strings, and there are no setters.
 */
package app.rennevex.app_gain_city.network.model;

import com.google.gson.annotations.SerializedName;

public class MembershipInfo {

    @SerializedName("customerNo")
    private String customerNo;

    @SerializedName("customerName")
    private String customerName;

    @SerializedName("loyaltyPoints")
    private String loyaltyPoints;

    @SerializedName("pointsToExpire")
    private String pointsToExpire;

    @SerializedName("earliestExpireDate")
    private String earliestExpireDate;

    @SerializedName("info")
    private String info;

    public String getPointsToExpire() {
        return pointsToExpire;
    }

    public String getEarliestExpireDate() {
        return earliestExpireDate;
    }

    public String getInfo() {
        return info;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getLoyaltyPoints() {
        return loyaltyPoints;
    }
}
