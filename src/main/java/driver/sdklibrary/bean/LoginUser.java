package driver.sdklibrary.bean;

/**
 * What the game receives on a successful login, sent to Unity as JSON.
 */
public class LoginUser {

    /**
     * Read only through JSON serialization, so these field names are the keys the game sees.
     */
    private String token;
    private String id;
    private String nickname;

    public LoginUser(String token, String id, String nickname) {
        this.token = token;
        this.id = id;
        this.nickname = nickname;
    }
}
