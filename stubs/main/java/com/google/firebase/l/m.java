// Stand-in for a Firebase/GMS internal that no served package holds, written from its callers
// (com.google.firebase.l.g, com.google.firebase.o.d_2).
package com.google.firebase.l;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A stored heartbeat: a user agent and the dates it was recorded on. */
public final class m {
    private final String agent;
    private final List<String> dates;

    public m(String agent, List<String> dates) {
        this.agent = agent;
        this.dates = Collections.unmodifiableList(new ArrayList<>(dates));
    }

    public String c() {
        return agent;
    }

    public List<String> b() {
        return dates;
    }
}
