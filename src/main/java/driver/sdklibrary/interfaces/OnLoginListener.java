package driver.sdklibrary.interfaces;

import driver.sdklibrary.bean.LoginErrorMsg;
import driver.sdklibrary.bean.LoginUser;

/**
 * 登录监听
 */
abstract public class OnLoginListener {
    /**
     * sdk登录成功
     * @param user 登录用户信息
     */
    abstract public void loginSuccess(LoginUser user);

    /**
     * sdk登录失败
     * @param msg 错误信息
     */
    public void loginError(LoginErrorMsg msg) {}
}
