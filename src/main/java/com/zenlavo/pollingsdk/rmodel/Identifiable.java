package com.zenlavo.pollingsdk.rmodel;

import java.util.UUID;

/**
 * An answer record kept in an RSurvey, by its id.
 */
public interface Identifiable {
    UUID getId();
}
