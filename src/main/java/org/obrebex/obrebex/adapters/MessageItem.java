/*
 * Plain holder for one message-list entry, with public fields that callers can set directly. It
 * has a getter for every field but a setter only for isNeedBlocked. The two blocked flags start
 * false; every other field keeps the Java default of 0 or null until assigned.
 */
package org.obrebex.obrebex.adapters;

public class MessageItem {

    public long id;
    public long idVolonteur;

    public String urlPhoto;
    public String name;
    public long idNeed;
    public long idOwner;
    public int age;
    public int sex;
    public int thanks;
    public int peoples;
    public String description;
    public int count;
    /**
     * isChatBlocked can be changed only by writing the field, since it has no setter.
     */
    public boolean isChatBlocked = false;
    public boolean isNeedBlocked = false;

    public long getId() {
        return id;
    }

    public String getUrlPhoto() {
        return urlPhoto;
    }

    public String getName() {
        return name;
    }

    public long getIdVolonteur() {
        return idVolonteur;
    }

    public long getIdNeed() {
        return idNeed;
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public int getThanks() {
        return thanks;
    }

    public int getPeoples() {
        return peoples;
    }

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    public long getIdOwner() {
        return idOwner;
    }

    public boolean isChatBlocked() {
        return isChatBlocked;
    }

    public boolean isNeedBlocked() {
        return isNeedBlocked;
    }

    public void setNeedBlocked(boolean isNeedBlocked) {
        this.isNeedBlocked = isNeedBlocked;
    }
}
