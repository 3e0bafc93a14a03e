// Stand-in for Tune's attribution SDK (Tune): it prints and keeps the user details and events it is given.
package com.tune;

import java.util.ArrayList;
import java.util.List;

public final class Tune {

    private static Tune instance;

    /** Everything received, in order, as printed. */
    public final List<String> received = new ArrayList<>();

    private Tune() {
    }

    public static synchronized Tune getInstance() {
        if (instance == null) {
            instance = new Tune();
        }
        return instance;
    }

    public void setUserId(String userId) {
        receive("user id " + userId);
    }

    public void setUserEmail(String userEmail) {
        receive("user email " + userEmail);
    }

    public void measureEvent(String eventName) {
        receive("measured " + eventName);
    }

    public void measureEvent(TuneEvent event) {
        receive("measured " + event);
    }

    /**
     * Only keeps and prints the line, unlike Tune, which sends it to its servers.
     */
    private void receive(String line) {
        received.add(line);
        System.out.println("Tune " + line);
    }
}
