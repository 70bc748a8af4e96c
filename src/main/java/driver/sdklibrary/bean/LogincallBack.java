/*
 * Plain holder of the login answer's player record; fields are read through getters, and only
 * nickname, avatar, funds and is_demo can be changed after it is built. With no serialVersionUID
 * declared, Java derives one from the class shape, so changing the fields changes it.
 */
package driver.sdklibrary.bean;

import java.io.Serializable;

/**
 * The logged-in player as the server sends it in the data of a login answer. Serializable so it
 * can travel as an intent extra.
 */
public class LogincallBack implements Serializable {

    private String id;
    private int UID;
    private int restore_number;
    private String account;
    private String token;
    private String nickname;
    private String avatar;
    /**
     * Kept as the string the server sends, not a number.
     */
    private String funds;
    private int is_demo;

    public String getId() {
        return id;
    }

    public int getUID() {
        return UID;
    }

    public int getRestore_number() {
        return restore_number;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFunds() {
        return funds;
    }

    public void setFunds(String funds) {
        this.funds = funds;
    }

    public int getIs_demo() {
        return is_demo;
    }

    public void setIs_demo(int is_demo) {
        this.is_demo = is_demo;
    }
}
