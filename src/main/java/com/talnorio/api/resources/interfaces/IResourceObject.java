package com.talnorio.api.resources.interfaces;

import org.joda.time.DateTime;

/**
 * Base of every resource: a String id and a creation time. The time can be set as DateTime, long
 * or String, and read as DateTime or long.
 */
public interface IResourceObject {

    public String getId();

    public void setId(String id);

    /**
     * Returns time stamp when the instance of this object was created in cloud, or null.
     * @return
     */
    public DateTime getCreatedOn();

    /**
     * Sets the time stamp when the instance of this object was created.
     * @param createdOn
     */
    public void setCreatedOn(DateTime createdOn);

    /**
     * Returns time stamp when the instance of this object was created in cloud.
     * @return
     */
    public long getCreatedAtTimestamp();

    /**
     * Sets the time stamp in timestamp format
     * @param createdOn
     */
    public void setCreatedOn(long createdOn);

    /**
     * Sets the time stamp when the instance of this object was created in Date format.
     * @param createdOn
     */
    public void setCreatedOn(String createdOn);

}
