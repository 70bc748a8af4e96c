package driver.sdklibrary.bean;

/**
 * Code and message of a failed login, handed to OnLoginListener.loginError.
 */
public class LoginErrorMsg {

    private int code;
    private String msg;

    public LoginErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
