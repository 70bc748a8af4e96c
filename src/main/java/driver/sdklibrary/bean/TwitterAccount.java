package driver.sdklibrary.bean;

/**
 * A saved Twitter login, stored as JSON so the next start can log in again without the dialog.
 */
public class TwitterAccount {

    /**
     * The field names are the stored JSON keys; renaming one loses that value for logins already
     * saved.
     */
    private String twitterId;
    private String twitterUserName;
    private String imageUrl;

    public TwitterAccount(String twitterId, String twitterUserName, String imageUrl) {
        this.twitterId = twitterId;
        this.twitterUserName = twitterUserName;
        this.imageUrl = imageUrl;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public String getTwitterUserName() {
        return twitterUserName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
