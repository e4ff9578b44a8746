/*
 * Serializable credentials: a user name, a password and an excIfInvalid flag, all fixed at
 * construction. Tunnel.sendMessage keeps the last UserInfo passed to it in a static field so
 * sendUserInfoIfAvailable can resend it.
 */
package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * Container for user information
 */
public class UserInfo implements Serializable {
    private String userName;
    private String password;
    private boolean excIfInvalid;
    
    public UserInfo(String userName, String password, boolean excIfInvalid) {
        super();
        this.userName = userName;
        this.password = password;
        this.excIfInvalid = excIfInvalid;
    }

    /**
     * Defaults excIfInvalid to true.
     */
    public UserInfo(String userName, String password) {
        this(userName, password, true);
    }
    
    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isExcIfInvalid() {
        return excIfInvalid;
    }


}
