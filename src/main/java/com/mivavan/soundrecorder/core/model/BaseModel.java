package com.mivavan.soundrecorder.core.model;

/**
 * A stored row: id is the row id of its table.
 */
public abstract class BaseModel {
    public long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
