/*
 * Plain entity for one LOG row; LogDao fills it from a cursor and writes it back through its
 * getters.
 */
package jp.solvinor.wifireconnect.model.v1.dao;

/**
 * One row of the LOG table: dt is epoch milliseconds, type a LogType name.
 */
public class Log {
    /**
     * Null until inserted; LogDao then sets it to the new row id.
     */
    private Long id;
    private long parent;
    private long dt;
    /**
     * The TYPE and MESSAGE columns are NOT NULL, and bindString refuses null, so a null here makes
     * an insert or update fail.
     */
    private String type;
    private String message;

    public Log(Long id, long parent, long dt, String type, String message) {
        this.id = id;
        this.parent = parent;
        this.dt = dt;
        this.type = type;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
