/*
 * Holds one map marker: its coordinates, text, owner and category ids, photo path, need/give type,
 * payment flag, creation and expiry strings, plus a mutable distance and display status.
 * MarkersListAdapter reads these fields to render a row and writes status back when a row is
 * clicked. Distance is set from outside through setDistance and drives markerDistanceComparator.
 * Only distance, status, needType, payment and the two dates can change after construction.
 */
package org.obrebex.obrebex.adapters;

import java.util.Comparator;

public class MarkerItem {

    private double latitude;            // широта
    private double longitude;           // долгота

    private String name;                // название метки
    private String description;         // описание
    /**
     * MarkersListAdapter shows the give icon only for 2; 1, this default 0 and any other value get
     * the need icon.
     */
    private int needType = 0;           // ноуд/гиф

    private String ownerId;             // id хозяина
    private String needId;              // id метки

    private String categoryId;          // id категории

    private String photo;               // фото

    private double distance;            // дистанция от ползователя
    /**
     * 0, 1 and 2 match DEFAULT_STATE, NEW_STATE and SELECTED_STATE in MarkersListAdapter.
     */
    private int status;                 // состояние (по умолчанию/новая/выбранная)

    /**
     * 2 makes MarkersListAdapter show the payment icon; 0, 1 and any other value keep it hidden.
     */
    private int payment = 0;

    /**
     * Empty by default, which fails the list adapter's date parse and leaves that row's time text
     * blank.
     */
    private String dateCreate = "";

    /**
     * Empty means the list adapter appends no days-left part after the days-ago text.
     */
    private String dateDestroy = "";

    /**
     * Leaves needType and payment at 0 and both dates empty. Distance starts at Double.MAX_VALUE,
     * which the list shows as blank and the comparator sorts last, until setDistance is called.
     */
    public MarkerItem(double latitude, double longitude, String name,
                      String description, String needId, String ownerId,
                      String categoryId, String photo) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.description = description;
        this.needId = needId;
        this.ownerId = ownerId;

        this.categoryId = categoryId;
        this.photo = photo;
        this.distance = Double.MAX_VALUE;

        this.status = 0;
    }

    public int getNeedType() {
        return needType;
    }

    public void setNeedType(int needType) {
        this.needType = needType;
    }

    public int getPayment() {
        return payment;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public String getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(String dateCreate) {
        this.dateCreate = dateCreate;
    }

    public String getDateDestroy() {
        return dateDestroy;
    }

    public void setDateDestroy(String dateDestroy) {
        this.dateDestroy = dateDestroy;
    }

    public MarkerItem(double latitude, double longitude, String name,
                      String description, String needId, String ownerId,
                      String categoryId, String photo, int needType, int paymentType, String dateCreate, String dateDestroy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.description = description;
        this.needId = needId;
        this.ownerId = ownerId;

        this.categoryId = categoryId;
        this.photo = photo;
        this.distance = Double.MAX_VALUE;

        this.status = 0;
        this.needType = needType;
        this.payment = paymentType;
        this.dateCreate = dateCreate;
        this.dateDestroy = dateDestroy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getNeedId() {
        return needId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getPhoto() {
        return photo;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sorts by ascending distance using explicit comparisons, so 0.4 comes before 3.0, and items
     * never given a distance come after all measured ones. A NaN distance compares equal to
     * everything.
     */
    public static Comparator<MarkerItem> markerDistanceComparator = new Comparator<MarkerItem>() {

        @Override
        public int compare(MarkerItem item1, MarkerItem item2) {
            double d1 = item1.distance;
            double d2 = item2.distance;
            return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
        }
    };
}
