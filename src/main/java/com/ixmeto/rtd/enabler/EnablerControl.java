/*
 * Operations for shutting down the enabler, switching test mode, and setting or clearing login
 * credentials.
 */
package com.ixmeto.rtd.enabler;

public interface EnablerControl {
    void closeEnabler();
    void setLoginCredentials(String username,String password);
    void setTestMode(boolean testMode);
    void clearLoginCredentials();


}
