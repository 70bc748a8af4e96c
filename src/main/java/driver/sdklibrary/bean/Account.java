package driver.sdklibrary.bean;

/**
 * A saved user-name account, stored as JSON in the account table; dbId is the row id and is not
 * part of the JSON.
 */
public class Account {

    /**
     * The field names are the stored JSON keys; renaming one leaves it null when old rows are
     * read.
     */
    private String usename;
    private String password;
    /**
     * transient keeps it out of the JSON; it is 0 until setDbId.
     */
    private transient int dbId;

    public Account(String usename, String password) {
        this.usename = usename;
        this.password = password;
    }

    public String getUsename() {
        return usename;
    }

    public String getPassword() {
        return password;
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }
}
