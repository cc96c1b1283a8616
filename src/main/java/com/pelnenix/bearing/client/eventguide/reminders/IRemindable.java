package com.pelnenix.bearing.client.eventguide.reminders;

import java.util.Date;

/**
 * A model row the user can set a reminder on, such as a session.
 */
public interface IRemindable {

    String getOid();

    /**
     * @return the table the row lives in; stored with the reminder.
     */
    String getTableName();

    /**
     * @return when the remindable starts; the reminder fires before that.
     */
    Date getStartDatetime();

    /**
     * @return the title of the reminder notification.
     */
    String getReminderTitle();

    /**
     * @return the text of the reminder notification.
     */
    String getReminderText();
}
