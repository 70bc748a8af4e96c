package driver.sdklibrary.bean;

/**
 * A saved Facebook login, stored as JSON so the next start can log in again without the dialog.
 */
public class FaceBookAccount {

    /**
     * The field names are the stored JSON keys; renaming one loses that value for logins already
     * saved.
     */
    private String facebookId;
    private String facebookName;
    private String imageUrl;

    public FaceBookAccount(String facebookId, String facebookName, String imageUrl) {
        this.facebookId = facebookId;
        this.facebookName = facebookName;
        this.imageUrl = imageUrl;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
