/*
 * Tag constants whose exact names become tag text through LogTagSet.addTag.
 */
package com.dranetec.sdk.logging;

public enum LogTag {
    events,
    sync,
    json,
    database,
    sdkApi,
    geotag,
}
