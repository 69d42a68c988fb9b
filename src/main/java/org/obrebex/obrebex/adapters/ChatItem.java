/*
 * Plain message record; idVolunteer is matched against the current user's id to mark sent
 * messages.
 */
package org.obrebex.obrebex.adapters;

import java.util.Date;

public class ChatItem {
    public long id, idVolunteer;
    public String text, name, url;
    public Date date;
}
