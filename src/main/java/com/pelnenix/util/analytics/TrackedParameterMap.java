package com.pelnenix.util.analytics;

import java.util.LinkedHashMap;

/**
 * The parameters of one tracked action, by parameter type, in insertion order.
 */
public class TrackedParameterMap extends LinkedHashMap<TrackedParameterType, String> {
}
