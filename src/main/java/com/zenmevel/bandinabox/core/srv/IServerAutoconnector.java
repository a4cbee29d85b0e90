/*
 * Callbacks telling a listener that an autoconnect attempt has started or has failed.
 */
package com.zenmevel.bandinabox.core.srv;

public interface IServerAutoconnector {

    public void autoConnectFailed();

    public void startingAutoconnect();

}
