package com.zenlavo.pollingsdk.rmodel;

import java.util.UUID;

/**
 * Network state of one answer: whether the server has it, and which version of the answer it
 * acknowledged.
 */
public class NAnswer implements Identifiable {

    /**
     * ANSWERED: waiting to be sent; ACKNOWLEDGED: the server took the version held here;
     * FATAL_FAILED: the server refused it or could not be reached.
     */
    public enum NETWORK_STATE {
        ANSWERED,
        ACKNOWLEDGED,
        FATAL_FAILED
    }

    private final UUID id;
    private NETWORK_STATE state;
    private Long version;

    public NAnswer(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public NETWORK_STATE getState() {
        return state;
    }

    public void setState(NETWORK_STATE state) {
        this.state = state;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
