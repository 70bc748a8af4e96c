package driver.sdklibrary.bean;

/**
 * Answer of the reset-password call; only the status is read.
 */
public class ForgetPasswordBean extends BaseNetBean {
}
